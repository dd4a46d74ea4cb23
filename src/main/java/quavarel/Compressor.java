package quavarel;

/**
 * Marker for the payload compressors (GzipCompressor, NullCompressor).
 */
public interface Compressor {}
