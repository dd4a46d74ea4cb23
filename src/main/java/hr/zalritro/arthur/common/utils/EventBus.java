package hr.zalritro.arthur.common.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import hr.zalritro.arthur.common.App;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide events by number. dispatch delivers at once on the calling thread; post hands the
 * event to the main thread.
 */
public class EventBus {
    public interface EventListener {
        void onEvent(Object data);
    }

    /** Event 4: runtime permissions to ask, with the request code of their answer. */
    public static class StringsWithCode {
        public final String[] names;
        public final int requestCode;

        public StringsWithCode(String[] names, int requestCode) {
            this.names = names;
            this.requestCode = requestCode;
        }
    }

    /** Event 6: an activity to start for a result, and who hears the result. */
    public static class LaunchRequest {
        public final Intent intent;
        public final App.ActivityResultCallback callback;

        public LaunchRequest(Intent intent, App.ActivityResultCallback callback) {
            this.intent = intent;
            this.callback = callback;
        }
    }

    private static final class Subscription {
        final Object owner;
        final int event;
        final EventListener listener;

        Subscription(Object owner, int event, EventListener listener) {
            this.owner = owner;
            this.event = event;
            this.listener = listener;
        }
    }

    private static final EventBus instance = new EventBus();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void subscribe(Object owner, int event, EventListener listener) {
        subscriptions.add(new Subscription(owner, event, listener));
    }

    /** Drops every subscription of that owner. */
    public synchronized void unsubscribe(Object owner) {
        subscriptions.removeIf(s -> s.owner == owner);
    }

    public void dispatch(int event, Object data) {
        List<EventListener> listeners = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : subscriptions)
                if (s.event == event) listeners.add(s.listener);
        }
        for (EventListener l : listeners)
            l.onEvent(data);
    }

    public void post(int event, Object data) {
        mainHandler.post(() -> dispatch(event, data));
    }
}
