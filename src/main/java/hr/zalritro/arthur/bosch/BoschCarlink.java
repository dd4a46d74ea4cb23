/*
 * Tracks presentation displays for mySPIN and keeps at most one BoschPresentation on them.
 * registerApplication must run first, since onSplashFinished and exitApplication use the display
 * manager it sets. onSplashFinished then shows any presentation display already present, and the
 * listener handles displays added or removed later. Showing marks this link active in CarLinks;
 * dismissing clears it.
 */
package hr.zalritro.arthur.bosch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;

/**
 * Car link for mySPIN: once the main screen is up, BoschPresentation shows the engine's car screen
 * on the car's presentation display while that display is there.
 */
public class BoschCarlink implements ICarLink {
    private static final String TAG = "BoschCarlink";

    private DisplayManager mDisplayManager;
    private Activity mActivity;
    private BoschPresentation mPresentation;

    public static MySpinServerSDK myspin() {
        return MySpinServerSDK.sharedInstance();
    }

    /**
     * Runs on the main looper's handler given in registerApplication, so these fields are only
     * touched on the main thread.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Display display = mDisplayManager.getDisplay(displayId);

            // Displays added before onSplashFinished are skipped here because mActivity is still
            // null; onSplashFinished picks them up.
            if (mActivity != null && display != null && (display.getFlags() & Display.FLAG_PRESENTATION) != 0)
                show(display);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            if (mPresentation != null && mPresentation.getDisplay().getDisplayId() == displayId)
                dismiss();
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    private void show(Display display) {
        // A second presentation display is ignored until the shown one is removed, and private
        // displays are never used.
        if (mPresentation != null || (display.getFlags() & Display.FLAG_PRIVATE) != 0)
            return;

        Log.d(TAG, "car display " + display.getDisplayId());

        mPresentation = new BoschPresentation(mActivity, display);
        mPresentation.show();

        CarLinks.getInstance().setActiveLink(this);
    }

    /**
     * Needs mPresentation to be non-null; both callers check it first.
     */
    private void dismiss() {
        mPresentation.dismiss();
        mPresentation = null;

        CarLinks.getInstance().setActiveLink(null);
    }

    @Override
    public boolean isConnected() {
        return mPresentation != null;
    }

    @Override
    public void registerApplication(Application application) {
        mDisplayManager = (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
        mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void exitApplication(Application application) {
        mDisplayManager.unregisterDisplayListener(mDisplayListener);

        if (mPresentation != null)
            dismiss();
    }

    @Override
    public void onSplashFinished(Activity mainActivity) {
        mActivity = mainActivity;

        // show skips the rest once the first display is shown.
        for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            show(display);
    }
}
