/*
 * Declares a buffered byte source that also works as an NIO ReadableByteChannel. It reads
 * primitives, byte arrays, UTF-8 text, lines and byte strings, and each sized read takes its byte
 * count as a long.
 */
package app.stream;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;

/**
 * Fixed-size reads and require declare EOFException. skip, exhausted and read(byte[]) do
 * not.
 */
public abstract interface BufferedSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted();

    int read(byte[] bytes);

    byte readByte() throws EOFException;

    byte[] readByteArray(long count) throws EOFException;

    int readInt() throws EOFException;

    long readLong() throws EOFException;

    short readShort() throws EOFException;

    String readUtf8(long count) throws EOFException;

    String readUtf8Line() throws EOFException;

    void require(long count) throws EOFException;

    ByteString readByteString(long count) throws EOFException;

    void skip(long count);
}
