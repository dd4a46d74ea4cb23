package media;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background looper thread, created on first use and ended by shutdown().
 */
public class ThreadProvider {
    private static ThreadProvider instance;
    private final HandlerThread thread;

    private ThreadProvider() {
        thread = new HandlerThread("ThreadProvider");
        thread.start();
    }

    public static synchronized ThreadProvider getInstance() {
        if (instance == null)
            instance = new ThreadProvider();
        return instance;
    }

    public Looper getLooper() {
        return thread.getLooper();
    }

    /** Lets the queued work finish, then ends the thread; the next getInstance() starts a new one. */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.thread.quitSafely();
            instance = null;
        }
    }
}
