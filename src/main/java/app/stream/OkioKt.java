package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static entry points that only delegate to FrameScheduler and PlatformSupport. The socket variants
 * declare IOException, while the stream and buffer wrappers do not.
 */
public abstract class OkioKt {
    public static final BufferedSink bufferSink(Sink sink) {
        return FrameScheduler.bufferSink(sink);
    }

    public static final BufferedSource bufferSource(Source source) {
        return FrameScheduler.bufferSource(source);
    }

    public static final boolean isAssertionError(AssertionError isAndroidGetsocknameError) {
        return PlatformSupport.isAssertionError(isAndroidGetsocknameError);
    }

    public static final Sink socketSink(Socket socket) throws IOException {
        return PlatformSupport.socketSink(socket);
    }

    public static final Source streamSource(InputStream inputStream) {
        return PlatformSupport.streamSource(inputStream);
    }

    public static final Source socketSource(Socket socket) throws IOException {
        return PlatformSupport.socketSource(socket);
    }
}
