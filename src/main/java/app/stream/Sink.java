/*
 * Declares the base byte sink: write takes a Buffer and a long count, next to close, flush and a
 * Timeout.
 */
package app.stream;

import java.io.Closeable;
import java.io.Flushable;

public abstract interface Sink extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush();

    public abstract Timeout timeout();

    public abstract void write(Buffer source, long count);
}
