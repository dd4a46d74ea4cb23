/*
 * Tracks which activity classes may host a presentation and which presentation window is currently
 * shown, and forwards the start and stop of that window to a DisplayController. The owning client
 * drives the lifecycle flags through onConnected/onDisconnected and
 * onActivityResumed/onActivityPaused. enableVirtualDisplay registers host activity classes, and
 * onPresentationStarted succeeds only when connected, resumed and the host class is registered.
 * While a presentation runs, a HierarchyChangeTracker watches its root view group and reports each
 * added child to the display controller. The window, flags, controller and handler are plain
 * fields shared by these calls, which the class marks as main-thread only.
 */
package com.bosch.myspin.serversdk.service.client;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.MainThread;

import com.bosch.myspin.serversdk.HierarchyChangeTracker;
import com.bosch.myspin.serversdk.MySpinServer;
import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.DisplayController;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of mySPIN virtual display feature which enables custom presentation(s) to be displayed via
 * this feature.
 */
@MainThread
public final class VirtualDisplayFeature {
    private static final Logger.LogComponent logComponent = Logger.LogComponent.VirtualDisplay;

    /**
     * Activity classes registered by enableVirtualDisplay, replaced wholesale on each call to it.
     * They are compared against Activity.getClass(), so only exact classes match and subclasses do
     * not.
     */
    private ArrayList hostActivities = new ArrayList<>();
    /**
     * The presentation window that is currently started, or null; onPresentationStopped accepts
     * only this same instance.
     */
    private Window presentationWindow;
    private HierarchyChangeTracker hierarchyTracker = new HierarchyChangeTracker();
    /**
     * Each child addition the tracker reports reaches the display controller, which is given the
     * parent rather than the child; removals are ignored.
     */
    private ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewAdded(View parent, View child) {
            displayController.onViewAdded(parent);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    };
    /**
     * Set by onActivityResumed and cleared by onActivityPaused; a presentation can start only
     * while this is true.
     */
    private boolean activityResumed;
    /**
     * Set by onConnected and cleared by onDisconnected. It gates presentation start, the server
     * request in enableVirtualDisplay and the posted state notification.
     */
    private boolean connected;

    /**
     * Supplied by onConnected and not cleared by onDisconnected.
     */
    private DisplayController displayController;

    /**
     * Set together with connected and nulled on disconnect, so the connected check in
     * onPresentationStarted comes before handler.post can run.
     */
    private Handler handler;

    final void onActivityPaused() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onActivityPaused");
        activityResumed = false;
    }

    final void onConnected(DisplayController displayController, Handler handler) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onConnected");
        connected = true;
        this.displayController = displayController;
        this.handler = handler;
    }

    final void onDisconnected() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onDisconnected");
        connected = false;
        handler = null;
    }

    final void onActivityResumed() {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onActivityResumed");
        activityResumed = true;
    }

    /**
     * Enables virtual displays.
     *
     * @param theMySpinServer current mySPIN server
     * @param hostActivity    the first activity that may host a presentation.
     *                        Pass <code>null</code> if no presentation is from the first activity.
     * @param hostActivities  further activities that may host a presentation
     * @return the package name reported by the mySPIN server
     */
    @SafeVarargs
    public final String enableVirtualDisplay(MySpinServer theMySpinServer,
                                             Class<? extends Activity> hostActivity,
                                             Class<? extends Activity>... hostActivities) {
        Logger.logDebug(logComponent, String.format("%s enableVirtualDisplay() called: firstActivity = [%s], " +
                        "hostActivityList.length = [%s]",
                "VirtualDisplayFeature/", hostActivity, hostActivities.length));

        theMySpinServer.prepareVirtualDisplay();
        // The server is prepared before this check, so prepareVirtualDisplay runs even when the
        // call then throws. Example: enableVirtualDisplay(server, null) with no further classes
        // throws, while enableVirtualDisplay(server, null, A.class) is accepted.
        if (hostActivity == null && hostActivities.length == 0) {
            throw new IllegalArgumentException("mySPIN display should be requested with at least one host activity.");
        }

        // The varargs are copied into a fresh list, which drops earlier registrations, and the
        // first activity is appended last. A null first activity is stored as a null entry, which
        // never equals a class returned by getClass().
        this.hostActivities = new ArrayList<>(Arrays.asList(hostActivities));
        this.hostActivities.add(hostActivity);

        // Without a connection no request is sent here; the caller gets the package name either
        // way.
        if (connected) {
            theMySpinServer.requestVirtualDisplay();
        }
        return theMySpinServer.getPackageName();
    }

    /**
     * An exact-class lookup; a null activity throws NullPointerException because getClass is
     * called on it.
     */
    final boolean isHostActivity(Activity hostActivity) {
        return hostActivities.contains(hostActivity.getClass());
    }

    /**
     * Starts tracking the given presentation window.
     *
     * @param thePresentation the window of the presentation that is about to be started.
     * @param theHostActivity the activity that holds the presentation.
     *                        The host activity must have been registered via
     *                        {@link #enableVirtualDisplay(MySpinServer, Class, Class[]) enableVirtualDisplay}.
     * @param theMySpinServer current mySPIN server, notified once the presentation has started
     */
    public final void onPresentationStarted(Window thePresentation, Activity theHostActivity,
                                            final MySpinServer theMySpinServer) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onPresentationStarted");

        // The checks run in this order, so when several problems apply, the first one decides the
        // exception: null window, null activity, no connection, unregistered host class, then
        // activity not resumed.
        if (thePresentation == null) {
            throw new IllegalArgumentException("presentation must not be null.");
        } else if (theHostActivity == null) {
            throw new IllegalArgumentException("hostActivity must not be null.");
        } else if (!connected) {
            throw new IllegalStateException("mySPIN is not connected");
        } else if (!hostActivities.contains(theHostActivity.getClass())) {
            throw new IllegalStateException("Presentation's host activity was not registered with " +
                    "requestMySpinDisplay");
        } else if (!activityResumed) {
            throw new IllegalStateException("Presentation must be started after the activity is resumed.");
        }

        // The window is stored before tracking starts so that onPresentationStopped can later
        // require the same instance.
        presentationWindow = thePresentation;
        View rootView = presentationWindow.getDecorView().getRootView();

        // Only a ViewGroup root can report child additions. For any other root no tracking is set
        // up, but the controller is still told that the presentation started.
        if (rootView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) rootView;
            hierarchyTracker.setListener(hierarchyListener);
            hierarchyTracker.startTracking(root);
        }
        displayController.onPresentationStarted(thePresentation);
        // The state notification is posted rather than sent inline, and it checks connected again
        // because a disconnect may happen before the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    theMySpinServer.notifyPresentationState(2);
                }
            }
        });
    }

    /**
     * Stops tracking the given presentation window, which must be the started one.
     */
    public final void onPresentationStopped(Window thePresentation) {
        Logger.logDebug(logComponent, "VirtualDisplayFeature/onPresentationStopped");

        if (thePresentation == null) {
            throw new IllegalArgumentException("presentation window must not be null.");
        } else if (presentationWindow != thePresentation) {
            throw new IllegalStateException("Stopped presentationWindow is not the started " +
                    "presentationWindow.");
        }

        // The field is cleared before tracking stops; the root is taken from the argument, which
        // is the stored window once the check above has passed.
        presentationWindow = null;

        View rootView = thePresentation.getDecorView().getRootView();
        if (rootView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) rootView;
            // Tracking stops before the listener is removed, the reverse of the order used at
            // start.
            hierarchyTracker.stopTracking(root);
            hierarchyTracker.setListener(null);
        }
        displayController.onPresentationStopped();
    }

    /**
     * Returns null when no presentation is started.
     */
    final Window getPresentationWindow() {
        return presentationWindow;
    }

}
