/*
 * Runs as a started-only Android service that owns one background RenewalTask. One second after
 * start, and then every two seconds, the task asks TalteVioService to renew registration. The
 * service stops that task when it is destroyed, and it logs these events to the mirror log file.
 */
package com.quavorio.smartlink.taltevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.taltevio.TalteVioService;
import app.util.DeviceUtils;

public class RegistrationRenewalService extends Service {
    public static final String LOG_TAG = RegistrationRenewalService.class.getSimpleName();
    /**
     * Stays null until the first onStartCommand; onDestroy reads it to stop the thread.
     */
    private RenewalTask renewalTask = null;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate: called");
        DeviceUtils.writeToMirrorLogFile("RRS created.");
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy: called");
        DeviceUtils.writeToMirrorLogFile("RRS stopped");
        RenewalTask task = this.renewalTask;
        if (task != null)
            task.stopTask();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceUtils.writeToMirrorLogFile("RRS start attempted");
        // Later start commands reuse the task that is already running, so each service instance
        // has at most one renewal thread.
        if (this.renewalTask == null) {
            this.renewalTask = new RenewalTask(1000, 2000, "RegRenewal") {
                @Override
                void doWork() {
                    // While TalteVioService has no instance, the null check just skips that cycle.
                    if (TalteVioService.getInstance()!=null)
                        TalteVioService.getInstance().renewRegistration();
                }
            };
            DeviceUtils.writeToMirrorLogFile("RRS started");
            this.renewalTask.start();
        }
        // The system may recreate the service after killing it.
        return START_STICKY;
    }
}
