/*
 * Calls doWork again and again on its own thread. It sleeps once for the initial delay, then runs
 * doWork followed by a sleep of intervalMs in each cycle, and it stops once another thread calls
 * stopTask.
 */
package com.quavorio.smartlink.taltevio;

import android.util.Log;

abstract class RenewalTask extends Thread
{
    private static final String LOG_TAG = "a";

    private int intervalMs;
    /**
     * volatile, so the loop sees a stop that another thread wrote.
     */
    private volatile boolean stopped = false;
    private boolean firstRun = true;
    private String name;
    private int initialDelayMs;

    public RenewalTask(final int initialDelayMs, final int intervalMs, final String name) {
        this.intervalMs = intervalMs;
        this.initialDelayMs = initialDelayMs;
        this.name = name;
    }

    abstract void doWork();

    void stopTask() {
        Log.d(LOG_TAG, "stopTask: **********************" + this.name + "***");
        this.stopped = true;
    }

    @Override
    public void run() {
        if (firstRun) {
            Log.d(LOG_TAG, "isFirst: *********************" + this.name + "***");
            try {
                Thread.sleep(initialDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            firstRun = false;
        }

        // The flag is only checked between cycles, so a doWork that is running and the sleep after
        // it both finish first. Stopping can therefore take up to one doWork plus intervalMs.
        while (!stopped) {
            Log.d(LOG_TAG, "run: **********************" + this.name + "***");
            doWork();
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
