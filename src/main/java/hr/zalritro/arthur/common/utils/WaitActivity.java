/*
 * start stores the intent and condition in static fields under the class lock and then opens the
 * screen. Each resume runs check, which re-posts itself every CHECK_MS until the condition holds,
 * then takes the pending pair, starts the intent and finishes. Only one wait can be pending at a
 * time.
 */
package hr.zalritro.arthur.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.util.function.BooleanSupplier;

/**
 * A waiting screen: it checks its condition twice a second and, once it holds, starts the intent
 * it was given and closes.
 */
public class WaitActivity extends Activity {
    private static final long CHECK_MS = 500;

    /**
     * A second start before the first check replaces both values of the first.
     */
    private static Intent pendingIntent;
    private static BooleanSupplier pendingCondition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;

    public static void start(Activity from, Intent intent, BooleanSupplier condition) {
        synchronized (WaitActivity.class) {
            pendingIntent = intent;
            pendingCondition = condition;
        }
        from.startActivity(new Intent(from, WaitActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        check();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while hidden; without this, each resume would add a further polling loop.
        handler.removeCallbacks(check);
    }

    private void check() {
        Intent intent;
        synchronized (WaitActivity.class) {
            // A null condition counts as met.
            if (pendingCondition != null && !pendingCondition.getAsBoolean()) {
                handler.postDelayed(check, CHECK_MS);
                return;
            }
            intent = pendingIntent;
            // Cleared so that a later resume or another instance cannot start the same intent
            // again; with no intent the screen just closes.
            pendingIntent = null;
            pendingCondition = null;
        }
        if (intent != null)
            startActivity(intent);
        finish();
    }
}
