package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static entry points that only delegate to Okio__OkioKt and Okio__JvmOkioKt. The socket variants
 * declare IOException, while the stream and buffer wrappers do not.
 */
public abstract class Okio {
    public static final BufferedSink buffer(Sink sink) {
        return Okio__OkioKt.buffer(sink);
    }

    public static final BufferedSource buffer(Source source) {
        return Okio__OkioKt.buffer(source);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError error) {
        return Okio__JvmOkioKt.isAndroidGetsocknameError(error);
    }

    public static final Sink sink(Socket socket) throws IOException {
        return Okio__JvmOkioKt.sink(socket);
    }

    public static final Source source(InputStream inputStream) {
        return Okio__JvmOkioKt.source(inputStream);
    }

    public static final Source source(Socket socket) throws IOException {
        return Okio__JvmOkioKt.source(socket);
    }
}
