/*
 * Drives the app's frame loop on the main looper through one singleton handler and a shared
 * frameTask. With frame listeners registered, each tick processes native input, drains queued
 * requests and calls the listeners every frameDelayMs; with none, a background tick runs about
 * once a second. Adding a listener switches native code to foreground and ticks at once, while
 * removing one cancels pending ticks and moves to background. Requests may be enqueued from any
 * thread and are answered on a later tick. Thermal status stretches the frame delay, and a
 * LocationStatus helper holds the wake lock while frames run.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.location.LocationStatus;

import hr.zalritro.arthur.common.utils.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameScheduler {
    public interface FrameListener {
        /** Called on every scheduled frame tick. */
        void onFrame();
    }

    private static final ConcurrentLinkedQueue<QueuedRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    private static FrameScheduler instance = null;

    private final List<FrameListener> frameListeners = new ArrayList<>();
    private final Handler handler;
    /**
     * Frames whose listener calls are skipped once native code reports it is initialized; before
     * that, listeners run every frame.
     */
    private int skipFrames = 9;
    private boolean introShown;
    /**
     * Current tick period in milliseconds; thermal updates keep it between minFrameDelayMs and 66.
     */
    private long frameDelayMs = 16;
    private long minFrameDelayMs = 16;
    private Object thermalListener;
    private final LocationStatus wakeLockHelper;

    private FrameScheduler() {
        wakeLockHelper = new LocationStatus(AppClass.getInstance());
        // On API 28 and later the handler posts asynchronous messages, which synchronization
        // barriers in the main looper do not hold back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.handler = Handler.createAsync(Looper.getMainLooper());
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final PowerManager powerManager = AppClass.getInstance().getSystemService(PowerManager.class);
            final PowerManager.OnThermalStatusChangedListener listener = status -> onThermalStatus(status);
            powerManager.addThermalStatusListener(listener);
            thermalListener = listener;
        }
    }

    private static class QueuedRequest {
        public final int requestId;
        public final String method;
        public final String payload;

        public QueuedRequest(int requestId, String method, String payload) {
            this.requestId = requestId;
            this.method = method != null ? method : "";
            this.payload = payload != null ? payload : "";
        }
    }

    public static void enqueueRequest(int requestId, String method, String payload) {
        pendingRequests.add(new QueuedRequest(requestId, method, payload));
    }

    private void notifyIntroFinished() {
        if (introShown) {
            return;
        }
        if (Natives.introFinished()) {
            EventBus.getInstance().dispatch(0, true);
            introShown = true;
        }
    }

    /**
     * Runs until the queue is empty, including requests added by other threads during the drain; a
     * null native response sends nothing.
     */
    private void drainRequests() {
        for (;;) {
            final QueuedRequest req = pendingRequests.poll();
            if (req == null) {
                return;
            }

            final String response = Natives.processRequest(req.method, req.payload, req.requestId);
            if (response != null) {
                ApiResponseRouter.sendResponse(req.requestId, response);
            }
        }
    }

    public static void clearRequests() {
        pendingRequests.clear();
    }

    public static FrameScheduler getInstance() {
        if (instance == null) {
            instance = new FrameScheduler();
        }
        return instance;
    }

    public static FrameScheduler peekInstance() {
        return instance;
    }

    private void tick() {
        if (hasNoListeners()) {
            runFrame();
        } else {
            runFrameWithInputs();
        }
    }

    private void onThermalStatus(int status) {
        final long maxStatusDelay = 66;
        final long delayFactor = 16;

        // Worked example: status 3 gives 3 x 16 = 48 ms, about 20 fps; status 5 gives 80, capped
        // to 66 ms; status 0 gives 0, raised to the 16 ms floor.
        long newDelay = Math.max(minFrameDelayMs, Math.min(maxStatusDelay, (status - PowerManager.THERMAL_STATUS_NONE) * delayFactor));
        if (frameDelayMs < newDelay) {
            AppLog.warn("Device is overheating, dropping frame rate to " + 1000 / newDelay);
            frameDelayMs = newDelay;
        }
        else if (frameDelayMs > newDelay) {
            AppLog.warn("Device is back to normal temperature, rising frame rate to " + 1000 / newDelay);
            frameDelayMs = newDelay;
        }
    }

    private void pauseRendering() {
        wakeLockHelper.release();
        wakeLockHelper.refresh();
    }

    private void resumeForeground() {
        wakeLockHelper.refresh();
        Natives.background(false);
        scheduleNextFrame(0);
    }

    private void enterBackground() {
        // Native result -1 shuts the app down; 1 with no listeners lets the wake lock go.
        final int ret = Natives.background(true);
        if (ret == -1) {
            shutdown();
            return;
        }

        if (ret == 1 && hasNoListeners()) {
            wakeLockHelper.release();
        }
        // A listener may have been added again by now; if so the foreground tick is posted instead
        // of a background one.
        if (hasNoListeners()) {
            runFrame();
        } else {
            handler.post(frameTask);
        }
    }

    private void runFrame() {
        if (wakeLockHelper.isHeld()) {
            wakeLockHelper.acquire();
        }

        final long frameStart = SystemClock.uptimeMillis();
        drainRequests();
        if (Natives.backgroundFrame() < 0) {
            wakeLockHelper.release();
        }
        notifyIntroFinished();
        // Aims for one-second spacing: a 30 ms frame posts the next tick after 970 ms, and a frame
        // longer than a second queues it with no wait.
        final long delay = 1000 - (SystemClock.uptimeMillis() - frameStart);
        handler.postDelayed(frameTask, delay);
    }

    private void runFrameWithInputs() {
        wakeLockHelper.acquire();
        drainRequests();
        final int ret = Natives.processInputs();
        // Negative input results shut down; -2 first sets an alarm that relaunches the app a
        // second later.
        if (ret < 0) {
            if (ret == -2) {
                scheduleRestart();
            }
            shutdown();
            return;
        }
        // Result 3 dispatches event 1 and posts no next frame, so ticking stops until something
        // reschedules it.
        if (ret == 3) {
            EventBus.getInstance().dispatch(1, true);
        }
        else {
            // The next tick is posted before listeners run, so their work eats into the frame
            // period instead of extending it.
            scheduleNextFrame(frameDelayMs);
            if (skipFrames > 0 && Natives.initialized()) {
                skipFrames--;
            } else {
                notifyIntroFinished();
                ArrayList<FrameListener> listeners;
                // Listeners are copied under the lock so they can add or remove listeners from
                // onFrame without breaking the loop.
                synchronized (this) {
                    listeners = new ArrayList<>(frameListeners);
                }
                for (final Iterator<FrameListener> it = listeners.iterator(); it.hasNext(); ) {
                    final FrameListener l = it.next();
                    l.onFrame();
                }
            }
        }
    }

    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void scheduleRestart() {
        final AlarmManager alarmManager = (AlarmManager) AppClass.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        final Intent intent = AppClass.getInstance().getLaunchIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pending = PendingIntent.getActivity(AppClass.getInstance(), 0, intent, AppClass.pendingIntentFlags());
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
    }

    public synchronized void addFrameListener(FrameListener l) {
        if (!frameListeners.contains(l)) {
            frameListeners.add(l);
        }

        // Runs even when the listener was already present, so each add resets native code to
        // foreground and restarts ticking at once.
        runOnMainThread(() -> this.resumeForeground());
    }

    public synchronized void removeFrameListener(FrameListener l) {
        frameListeners.remove(l);
        // Cancels every pending runnable on this handler, including the next tick and anything
        // queued by runOnMainThread, before switching to background.
        handler.removeCallbacksAndMessages(null);

        runOnMainThread(() -> this.enterBackground());
    }

    /**
     * Leaves no tick scheduled; the loop restarts only when a listener is added or
     * scheduleNextFrame is called.
     */
    public synchronized void reset() {
        frameListeners.clear();
        handler.removeCallbacksAndMessages(null);
        wakeLockHelper.release();
        Natives.background(true);
    }

    final Runnable frameTask = () -> {
        tick();
    };

    public void scheduleNextFrame(long frameDelayMs) {
        // Clearing all callbacks first replaces any pending tick instead of adding a second one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(frameTask, frameDelayMs);
    }

    void shutdown() {
        EventBus.getInstance().dispatch(1, true);
        AppClass.getInstance().terminate();
        if (thermalListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final PowerManager powerManager = AppClass.getInstance().getSystemService(PowerManager.class);
            powerManager.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
            thermalListener = null;
        }
    }

    public boolean isHoldingWakeLock() {
        return wakeLockHelper.isHeld();
    }

    public synchronized boolean hasNoListeners() {
        return frameListeners.size() == 0;
    }

    public synchronized boolean hasFrameListener(FrameListener l) {
        return frameListeners.contains(l);
    }

    public void requestRelease() {
        if (!wakeLockHelper.isHeld()) {
            return;
        }

        runOnMainThread(() -> this.pauseRendering());
    }
}
