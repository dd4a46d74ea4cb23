/*
 * Declares a buffered byte sink that also works as an NIO WritableByteChannel; each write method
 * returns the sink, so writes can be chained in one expression.
 */
package app.stream;

import java.nio.channels.WritableByteChannel;

public abstract interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    @Override
    void flush();

    BufferedSink writeByte(int i);

    BufferedSink writeByteArray(byte[] bytes);

    BufferedSink writeByteString(ByteString byteString);

    BufferedSink writeDecimalLong(long value);

    BufferedSink writeInt(int i);

    BufferedSink writeRange(byte[] bytes, int offset, int length);

    BufferedSink writeShort(int i);

    BufferedSink writeUtf8(String str);
}
