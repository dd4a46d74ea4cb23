/*
 * Final, empty Compressor implementation with no members of its own.
 */
package quavarel;

public final class NullCompressor implements Compressor {}
