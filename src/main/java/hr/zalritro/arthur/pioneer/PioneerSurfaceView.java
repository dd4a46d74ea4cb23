/*
 * Shows native rendering on an OpenGL ES 2 surface and forwards input to a native screen.
 * surfaceChanged creates a native screen, or reuses one found by its flags, and keeps its
 * ScreenData. The renderer's onSurfaceChanged, on the GL thread, then creates the native renderer
 * and joins the FrameScheduler. Each scheduler tick in onFrame asks native code to paint and
 * requests a GL render when it reports work, which onDrawFrame performs with threadPaintFrame.
 * mRendererId is set to 0 during surface changes, so neither thread paints with a renderer that is
 * being replaced.
 */
package hr.zalritro.arthur.pioneer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.TouchHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import quavarel.NotificationMasks;

public class PioneerSurfaceView extends GLSurfaceView implements FrameScheduler.FrameListener {
    /**
     * Volatile because the GL thread writes it while the UI thread and the scheduler read it; 0
     * means no renderer is available.
     */
    private volatile long mRendererId;
    /**
     * Stays 0 until the first surfaceChanged, and key and touch input is not forwarded until then.
     */
    private long mScreenId;
    private ScreenData mScreenData;
    private final FrameScheduler mFrameScheduler;
    private final TouchHandler mMultiTouchController = new TouchHandler();

    public PioneerSurfaceView(final Context context) {
        super(context);
        mScreenId = 0;
        mRendererId = 0;
        mFrameScheduler = FrameScheduler.peekInstance();
        setEGLContextClientVersion(2);
        // RGB 5-6-5 color, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        setRenderer(new Renderer());
        // Frames are drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    private int getDpi() {
        // The multiply comes before the integer division, which truncates toward zero: an 800x480
        // view gives 480 * -240 / 480 = -240, and a 481-pixel side gives -115440 / 480 = -240.
        return Math.min(this.getWidth(), this.getHeight()) * -240 / 480;
    }

    @Override
    public void onFrame() {
        final long rendererId = this.mRendererId;
        if (rendererId == 0) {
            return;
        }
        // A zero result means nothing new to show, so no GL render is requested.
        if (Natives.paintFrame(rendererId, false, null) != 0) {
            this.requestRender();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Keys that arrive before a native screen exists, or that TouchHandler does not forward,
        // fall back to the default view handling.
        if (mScreenId == 0 || TouchHandler.shouldForwardKey(keyCode) == false) {
            return super.onKeyDown(keyCode, event);
        }
        int keyValue = keyCode;
        switch (keyCode) {
            // BACK passes its raw code, and DEL is sent as 8. Other printing keys except MENU and
            // SEARCH are sent as their Unicode character.
            case KeyEvent.KEYCODE_BACK: {
                break;
            }
            case KeyEvent.KEYCODE_DEL: {
                keyValue = 8;
                break;
            }
            default: {
                if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH && event.isPrintingKey()) {
                    keyValue = event.getUnicodeChar();
                }
                break;
            }
        }
        return Natives.key(mScreenId, keyValue, event.getMetaState(), true);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Uses the same key mapping as onKeyDown, but passes false to Natives.key for the release.
        if (mScreenId == 0 || TouchHandler.shouldForwardKey(keyCode) == false) {
            return super.onKeyUp(keyCode, event);
        }
        int keyValue = keyCode;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                break;
            }
            case KeyEvent.KEYCODE_DEL: {
                keyValue = 8;
                break;
            }
            default: {
                if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH && event.isPrintingKey()) {
                    keyValue = event.getUnicodeChar();
                }
                break;
            }
        }
        return Natives.key(mScreenId, keyValue, event.getMetaState(), false);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final long screenId = this.mScreenId;
        if (screenId == 0) {
            // Returning false leaves touches unconsumed until the native screen exists.
            return false;
        }
        return mMultiTouchController.forwardTouch(screenId, event);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        final long rendererId = this.mRendererId;
        // The renderer id is held aside while the screen is paused and resized, so painting is
        // skipped during the change; it is put back after the native screen is updated.
        this.mRendererId = 0L;
        AppLog.log(this, AppLog.format("surfaceChanged (%d x %d), %s", width, height, NotificationMasks.maskToNames(327695)));
        if (this.mScreenId != 0L) {
            Natives.pauseScreen(mScreenId, false);
            mScreenData.update(width, height, this.getDpi());
            Natives.sizeChanged(mScreenId, mScreenData);
        }
        else {
            // A screen already registered with exactly these flags is reused by being unpaused and
            // resized; only when none exists is a new native screen created.
            ScreenData matching = ScreenData.byExactFlags(327695);
            mScreenId = matching != null ? matching.screenId : 0L;
            mScreenData = new ScreenData(1, width, height, this.getDpi(), 327695, App.findParentViewGroup(this));
            if (this.mScreenId == 0L) {
                this.mScreenId = Natives.createScreen(mScreenData);
            }
            else {
                Natives.pauseScreen(mScreenId, false);
                Natives.sizeChanged(this.mScreenId, mScreenData);
            }
            AppLog.log(this, "native screen: " + this.mScreenId);
            ScreenData.addScreen(this.mScreenId, mScreenData);
        }
        this.mRendererId = rendererId;
        // The base class is called last, after mScreenId is set, so the GL thread's
        // onSurfaceChanged, which this call leads to, creates the renderer for a real screen.
        super.surfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        AppLog.log(this, "surface destroyed: " + this.mScreenId);
        final long rendererId = this.mRendererId;
        this.mRendererId = 0L;
        if (this.mScreenId != 0L) {
            Natives.pauseScreen(mScreenId, true);
        }
        this.mFrameScheduler.removeFrameListener(this);
        if (rendererId != 0L) {
            // The GL context belongs to the GL thread, so the captured id is destroyed there
            // through queueEvent rather than on the UI thread.
            this.queueEvent(() -> Natives.destroyRenderer(rendererId));
        }
        super.surfaceDestroyed(surfaceHolder);
    }

    class Renderer implements android.opengl.GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(final GL10 gl10) {
            // Read once, as in onFrame: the UI thread may clear it between the check and the paint.
            final long rendererId = mRendererId;
            if (rendererId == 0) {
                return;
            }
            Natives.threadPaintFrame(rendererId, null);
        }

        @Override
        public void onSurfaceChanged(final GL10 gl10, final int width, final int height) {
            AppLog.log(PioneerSurfaceView.this, "onSurfaceChanged : " + mScreenId + ", " + width + ", " + height);
            // Each view keeps at most one native renderer: the previous one is destroyed before a
            // new one is created for the resized surface.
            if (mRendererId != 0) {
                AppLog.log(this, "Natives.destroyRenderer");
                Natives.destroyRenderer(mRendererId);
            }
            AppLog.log(this, "Natives.createRenderer, native screen: " + mScreenId);
            mRendererId = Natives.createRenderer(mScreenId, null, 1);
            Natives.pauseScreen(mScreenId, false);
            // When the view is already a listener, it only schedules an immediate frame; otherwise
            // it is added as a listener.
            if (mFrameScheduler.hasFrameListener(PioneerSurfaceView.this)) {
                mFrameScheduler.scheduleNextFrame(0L);
            }
            else {
                mFrameScheduler.addFrameListener(PioneerSurfaceView.this);
            }
        }

        @Override
        public void onSurfaceCreated(final GL10 gl10, final EGLConfig eglConfig) {
        }
    }
}
