/*
 * Declares the base byte source: read takes a Buffer and a long count and returns a long, next to
 * close and timeout.
 */
package app.stream;

import java.io.Closeable;
import java.io.IOException;

public abstract interface Source extends Closeable {
    public abstract long read(Buffer sink, long count);

    @Override
    void close() throws IOException;

    public abstract Timeout timeout();
}
