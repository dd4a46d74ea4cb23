package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.view.Window;

/**
 * Stand-in for the mySPIN server SDK (not served; the car display is a device). Keeps the
 * presentation window and host activity it is told of; twoWheeler is what the connected unit
 * reports, set by a run.
 */
public class MySpinServerSDK {
    private static final MySpinServerSDK instance = new MySpinServerSDK();

    public Window presentationWindow;
    public Activity hostActivity;
    public boolean twoWheeler;

    public static MySpinServerSDK sharedInstance() {
        return instance;
    }

    public void onPresentationStarted(Window window, Activity activity) {
        presentationWindow = window;
        hostActivity = activity;
    }

    public void onPresentationStopped(Window window) {
        if (presentationWindow == window) {
            presentationWindow = null;
            hostActivity = null;
        }
    }

    public boolean isTwoWheeler() throws MySpinException {
        return twoWheeler;
    }
}
