/*
 * Shows a natively rendered screen in a SurfaceView. surfaceChanged finds or creates the native
 * screen for the exact screen flags, then either creates a renderer or gives the existing one the
 * new surface. It forces a paint and joins the frame scheduler, whose onFrame calls paint later
 * frames. surfaceDestroyed pauses the screen and leaves the scheduler. Size, dpi, inset flags and
 * safe insets travel in a ScreenData that is reused by flags, so a recreated view keeps its native
 * screen. Keys and touches reach the native side only once a screen id exists, and the renderer is
 * destroyed on detach.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import quavarel.NotificationMasks;

public abstract class MGLSurfaceView extends SurfaceView
        implements FrameScheduler.FrameListener , SurfaceHolder.Callback2 {
    /**
     * Fixed at construction and passed to createRenderer.
     */
    private final int mRenderingKind;
    /**
     * Zero until surfaceChanged sets it. The input handlers treat zero as meaning there is no
     * native screen.
     */
    private long mScreenId = 0;
    private final TouchHandler mTouchHandler;
    /**
     * Null until the first surfaceChanged. onFrame and surfaceRedrawNeeded read it directly and
     * rely on surfaceChanged having run first; for onFrame this holds because the frame listener
     * is only added there.
     */
    private ScreenData mScreenData = null;
    private final FrameScheduler mFrameScheduler;

    protected int getPreferredPixelFormat() { return 256; }

    public abstract int getScreenFlags();

    public MGLSurfaceView(Context context) {
        super(context);

        getHolder().addCallback(this);

        // 0 means forced software rendering; otherwise the value is 1 plus the preferred format,
        // so the default 256 gives 257. Any even value, including 0 or an odd preferred format,
        // sets the holder format to RGB_565.
        mRenderingKind = Natives.isSoftRenderingForced() ? 0 : (1 + getPreferredPixelFormat());
        if ((mRenderingKind & 1) == 0) {
            getHolder().setFormat(PixelFormat.RGB_565);
        }

        mTouchHandler = new TouchHandler();
        mFrameScheduler = FrameScheduler.peekInstance();

        // Focus is requested so that key events reach onKeyDown and onKeyUp.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Returns a flag mask and the per-side maximum of the status bar, navigation bar and cutout
     * safe insets. Example: a 24 px top status bar, a 48 px bottom navigation bar and an 80 px top
     * cutout give flags 3 (STATUS_BAR_FLAG plus NAVIGATION_BAR_FLAG) and insets (0, 80, 0, 48).
     * LAYOUT_NO_LIMITS_FLAG is added when the window has FLAG_LAYOUT_NO_LIMITS. Each flag is a
     * distinct bit added at most once, so + works as OR.
     */
    private Pair<Integer,Insets> getSafeInsets(WindowInsetsCompat windowInsets) {
        // No insets, e.g. before attachment, give flags 0 and zero insets.
        if (windowInsets == null)
            return new Pair<>(0, Insets.NONE);

        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        int flags = bars.equals(Insets.NONE) ? 0 : Natives.STATUS_BAR_FLAG;

        Insets navigation = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        if (!navigation.equals(Insets.NONE)) {
            flags += Natives.NAVIGATION_BAR_FLAG;
            bars = Insets.max(bars, navigation);
        }

        DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();
        if (cutout != null) {
            bars = Insets.max(bars,
                    Insets.of(cutout.getSafeInsetLeft(),
                            cutout.getSafeInsetTop(),
                            cutout.getSafeInsetRight(),
                            cutout.getSafeInsetBottom()));
        }

        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (((attributes.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0))
                    flags += Natives.LAYOUT_NO_LIMITS_FLAG;
            }
        }

        return new Pair<>(flags, bars);
    }

    protected int getDpi() {
        return App.getDisplayDpi(this);
    }

    public long getScreenId() {
        return mScreenId;
    }

    @SuppressLint("WrongConstant")
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Runs only after surfaceChanged has made screen data, and resends the size only when the
        // inset rectangle changes. A change in flags alone is not forwarded.
        if (mScreenData != null) {
            Pair<Integer,Insets> safeInsets = getSafeInsets(WindowInsetsCompat.toWindowInsetsCompat(insets));
            if (!safeInsets.second.equals(mScreenData.insets)) {
                AppLog.log(this, AppLog.format("insetsChanged (%d x %d)", getWidth(), getHeight()));
                AppLog.log(this, "insets " + insets);
                mScreenData.update(getWidth(), getHeight(), getDpi(), safeInsets.first, safeInsets.second, null);
                Natives.sizeChanged(mScreenId, mScreenData);
            }
        }

        // Returning consumed insets stops further dispatch of the system window insets.
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Zeroing the handle makes onFrame paint nothing and makes the next surfaceChanged create
        // a new renderer. finally calls super even if the native call throws.
        try {
            if (mScreenData != null && mScreenData.renderer != 0) {
                AppLog.log(this, "Natives.destroyRenderer");
                Natives.destroyRenderer(mScreenData.renderer);
                mScreenData.renderer = 0;
            }
        } finally {
            super.onDetachedFromWindow();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void onFrame() {
        long renderer = mScreenData.renderer;
        if (renderer == 0) {
            AppLog.trace("MGLSurfaceView: screen was destroyed");
            return;
        }
        Natives.paintFrame(renderer, false, null);
    }

    @Override
    public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {
        long renderer = mScreenData.renderer;
        if (renderer == 0)
            return;
        Natives.paintFrame(renderer, true, null);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        int screenFlags = this.getScreenFlags();
        AppLog.log(this, AppLog.format("surfaceChanged (%d x %d), %s", width, height, NotificationMasks.maskToNames(screenFlags)));

        Pair<Integer,Insets> safeInsets = getSafeInsets(ViewCompat.getRootWindowInsets(this));

        mScreenData = ScreenData.byExactFlags(screenFlags);
        if (mScreenData != null) {
            mScreenData.update(width, height, getDpi(), safeInsets.first, safeInsets.second, App.findParentViewGroup(this));
        } else {
            mScreenData = new ScreenData(mRenderingKind, width, height, getDpi(), screenFlags, safeInsets.first, safeInsets.second, App.findParentViewGroup(this));
        }

        // A non-zero id means the reused ScreenData already has a native screen, so it is unpaused
        // and resized instead of created. A newly created screen is registered with ScreenData so
        // a later view can reuse it.
        mScreenId = mScreenData.screenId;
        if (mScreenId != 0) {
            Natives.pauseScreen(mScreenId, false);
            Natives.sizeChanged(mScreenId, mScreenData);
        } else {
            mScreenId = Natives.createScreen(mScreenData);
            ScreenData.addScreen(mScreenId, mScreenData);
        }

        // An existing renderer keeps its state and is only pointed at the new surface.
        if (mScreenData.renderer == 0) {
            AppLog.log(this, "Natives.createRenderer");
            mScreenData.renderer = Natives.createRenderer(mScreenId, holder.getSurface(), mRenderingKind);
        } else {
            AppLog.log(this, "Natives.recreateWindow");
            Natives.recreateWindow(mScreenData.renderer, holder.getSurface());
        }

        // Unpausing again covers a newly created screen. The forced paint shows a frame without
        // waiting for the scheduler.
        Natives.pauseScreen(mScreenId, false);
        Natives.paintFrame(mScreenData.renderer, true, null);

        // Frames arrive from here on until surfaceDestroyed removes the listener.
        mFrameScheduler.addFrameListener(this);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The screen is only paused. The screen and renderer stay for the next surfaceChanged.
        if (mScreenId != 0)
            Natives.pauseScreen(mScreenId, true);
        mFrameScheduler.removeFrameListener(this);
    }

    /**
     * Pass key events to the native core if we are interested in them
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mScreenId != 0 && TouchHandler.shouldForwardKey(keyCode)) {
            // BACK, MENU and SEARCH pass their key codes unchanged. A printing key is replaced by
            // its Unicode character: the A key gives 97, or 65 with shift held, because
            // getUnicodeChar uses the event's meta state. Other keys pass their Android key codes,
            // so both kinds of value share one parameter.
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    break;

                default:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // backspace
                        keyCode = 8;
                    } else {
                        if (event.isPrintingKey()) {
                            keyCode = event.getUnicodeChar();
                        }
                    }
                    break;
            }
            return Natives.key(mScreenId, keyCode, event.getMetaState(), true);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * translate key code and pass the key event to the native core if we are interested in it
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same translation as onKeyDown, with pressed set to false. The two must stay in step so
        // the native side gets matching press and release codes.
        if (mScreenId != 0 && TouchHandler.shouldForwardKey(keyCode)) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    break;

                default:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // backspace
                        keyCode = 8;
                    } else {
                        if (event.isPrintingKey()) {
                            keyCode = event.getUnicodeChar();
                        }
                    }
                    break;
            }
            return Natives.key(mScreenId, keyCode, event.getMetaState(), false);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppLog.verbose(this, AppLog.format("onTouchEvent[%d] | screenId = %d | time : %d", event.getActionMasked(), mScreenId, event.getEventTime()));

        // Returning false means ACTION_DOWN is not consumed, so Android sends this view no further
        // events of that gesture.
        if (mScreenId == 0) {
            // no native screen
            return false;
        }
        return mTouchHandler.forwardTouch(mScreenId, event);
    }

    public void requestRefresh() {
        // Does nothing before the first surfaceChanged or after the renderer has been destroyed.
        long renderer = mScreenData != null ? mScreenData.renderer : 0;
        if (renderer != 0) {
            Natives.paintFrame(renderer, true, null);
        }
    }
}
