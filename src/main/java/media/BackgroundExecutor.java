package media;

import hr.zalritro.arthur.common.FrameScheduler;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread, and the frame loop kept at full rate while remote API clients have
 * requests in progress, so their replies do not wait for the one-second background tick.
 */
public abstract class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final HashSet<Integer> clients = new HashSet<>();
    private static final FrameScheduler.FrameListener keepRunning = () -> {};

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    public static synchronized void processClient(int clientId) {
        if (clients.add(clientId) && clients.size() == 1)
            FrameScheduler.getInstance().addFrameListener(keepRunning);
    }

    /**
     * The last client released lets the loop fall back to its background tick.
     */
    public static synchronized void releaseClient(int clientId) {
        if (clients.remove(clientId) && clients.isEmpty())
            FrameScheduler.getInstance().removeFrameListener(keepRunning);
    }
}
