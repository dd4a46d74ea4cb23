/*
 * Streams rendered map frames to the head unit. startMapUpdate decodes formatFlag into frame size,
 * color depth and compression, creates the native screen and renderer, and registers for frame
 * callbacks. Each onFrame, when the period has elapsed and nothing is queued, posts the single
 * PaintTask to the drawing thread, which paints into a direct buffer, copies the bytes and hands
 * them to the listener. stopMapUpdate clears the period and task at once but destroys the native
 * objects later on the main looper. The fields are shared across these threads and guarded by this
 * object's monitor.
 */
package hr.zalritro.arthur.harman.buffer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.navigation.NaviServiceListenerImpl;

import quavarel.QuavaRel;

import hr.zalritro.arthur.common.FrameScheduler;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ScreenData;

import java.nio.ByteBuffer;

class MapDrawing implements FrameScheduler.FrameListener {

    private final static String TAG = "HarmanBufferDraw";
    private final QuavaRel mApi;
    private final NaviServiceListenerImpl mTalteVioLstnr;
    private final BufferLink mLink;
    private PaintTask mPaintTask;
    private long mPeriod;
    private long mRenderer, mScreen;
    private long mFrameTimestamp;

    MapDrawing(BufferLink link, QuavaRel api, NaviServiceListenerImpl talteVioLstnr) {
        mLink = link;
        mApi = api;
        mTalteVioLstnr = talteVioLstnr;
    }

    @Override
    synchronized public void onFrame() {
        // mPeriod drops to 0 on stop, so this also rejects frames that arrive after stopMapUpdate.
        if (mPaintTask == null || mRenderer == 0 || mPeriod <= 0) return;
        long now = SystemClock.uptimeMillis();
        // Example: at 30 fps the period is 33 ms, so after a paint posted at 1000 every frame is
        // skipped until uptime reaches 1033.
        if (mFrameTimestamp + mPeriod > now) return;
        // A paint still waiting in the queue means the drawing thread is behind, so this frame is
        // dropped instead of piling up another task.
        if (HarmanSendHandler.draw().hasMessages()) return;
        mFrameTimestamp = now;
        HarmanSendHandler.draw().post(mPaintTask);
    }

    synchronized int startMapUpdate(short formatFlag, short contentFlag, short fps,
                                    short frameWidth, short frameHeight) {
        Log.d(TAG, "StartMapUpdate formatFlag: " + formatFlag +
                " contentFlag:" + contentFlag +
                " fps:" + fps + " frameWidth: " + frameWidth + " frameHeight: " + frameHeight);
        int bytesPerPixel;
        // Returns 4 without touching any state when a session is already running.
        if (mPeriod > 0) {
            Log.e(TAG, "StartMapUpdate - calling STARTMAPUPDATE and painting is already in place");
            return 4;
        }
        final int px = 480, px_lo = 240;
        // Bits 4 to 7 select a fixed resolution; any other value keeps the caller's frameWidth and
        // frameHeight. Example: formatFlag 0x0432 gives 640x480, 32-bit color and contentFlag 3.
        switch (formatFlag & 0x00F0) {
            case 0x0010: // display is 320x240
                frameWidth = 320;
                frameHeight = px_lo;
                break;
            case 0x0020: // display is 400x240
                frameWidth = 400;
                frameHeight = px_lo;
                break;
            case 0x0030: // display is 640x480
                frameWidth = 640;
                frameHeight = px;
                break;
            case 0x0040: // display is 800x480
                frameWidth = 800;
                frameHeight = px;
                break;
        }
        int colorFormat;
        // An unknown depth returns 3 before mPeriod or mPaintTask are set, so the session stays
        // stopped.
        switch (formatFlag & 0x0F00) {
            case 0x0200:// 16-bit
                colorFormat = 0;
                bytesPerPixel = 2;
                break;
            case 0x0400://32 bit
                colorFormat = 256;
                bytesPerPixel = 4;
                break;
            default:
                Log.e(TAG, "Unsupported color format: only RGB565 and RGBA8888 supported");
                return 3;
        }
        // Integer division, so 30 fps gives 33 ms; an fps of 0 throws ArithmeticException.
        mPeriod = 1000 / fps;
        mPaintTask = new PaintTask(frameWidth, frameHeight, bytesPerPixel);
        if (contentFlag != 0)
            Log.w(TAG, "Ignoring display flags!");
        // The caller's contentFlag is only logged; it is replaced here by a value derived from the
        // low nibble of formatFlag.
        switch (formatFlag & 0x000F) {
            case 0x0002:
                contentFlag = 3;
                break;
            case 0x0003:
                contentFlag = 2;
                break;
            default:
                Log.e(TAG, "Unsupported compression type");
                contentFlag = 0;
        }
        Log.d(TAG, "StartMapUpdate creating screen");
        mScreen = Natives.createScreen(new ScreenData(contentFlag, frameWidth, frameHeight, 120, 262148, null));
        // The renderer format adds color and compression, for example 256 + 3 = 259 for 32-bit
        // with compression nibble 2.
        mRenderer = Natives.createRenderer(mScreen, null, colorFormat + contentFlag);
        Natives.pauseScreen(mScreen, false);
        // onFrame synchronizes on the same monitor, so it cannot see this setup half done.
        FrameScheduler.peekInstance().addFrameListener(this);
        return 0;
    }

    synchronized boolean started() {
        // mScreen is cleared only by the main-thread teardown, so this stays true for a short time
        // after stopMapUpdate.
        return mScreen != 0;
    }

    synchronized int stopMapUpdate() {
        Log.d(TAG, "stopMapUpdate");
        // Removes a paint task still waiting in the queue; a paint already running finishes and
        // then sees mPeriod at 0 on its next check.
        HarmanSendHandler.draw().removeCallbacks(mPaintTask);
        mPeriod = 0;
        mPaintTask = null;
        FrameScheduler.peekInstance().removeFrameListener(this);
        // Locals give the lambdas fixed handles, because the fields can be replaced by a new
        // startMapUpdate before teardown runs.
        long screen = mScreen;
        long renderer = mRenderer;
        if (screen != 0) {
            Natives.pauseScreen(screen, true);
            // Posting to the drawing thread first queues teardown behind any paint already
            // running, and only then does it hop to the main looper to destroy the native objects.
            HarmanSendHandler.draw().post(()->{
                new Handler(Looper.getMainLooper()).post(()->{
                    if (renderer != 0) Natives.destroyRenderer(renderer);
                    Natives.destroyScreen(screen);
                    // a map update started meanwhile keeps its own screen and renderer
                    synchronized (MapDrawing.this) {
                        if (mScreen == screen) mScreen = 0;
                        if (mRenderer == renderer) mRenderer = 0;
                    }
                });
            });
        }
        return 0;
    }

    int zoom(byte zoom) {
        Log.d(TAG, "MapZoom");
        // Returns -1 when no screen exists; mScreen is read here without the lock.
        if (mScreen == 0) return -1;
        // The byte zoom maps onto an exponential scale: 0 gives 1.0, 3 gives about 0.368, and
        // negative values give factors above 1.
        double map_zoom = Math.exp(-zoom / 3.0);
        mApi.cancelRequest(262144);
        mApi.mapZoom(mScreen, map_zoom, null);
        mApi.cancelRequest(0);
        return 0;
    }

    class PaintTask implements Runnable {
        private final ByteBuffer mBuffer;
        private final byte[] mResultBytes;

        PaintTask(int pixelWidth, int pixelHeight, int bytesPerPixel) {
            // Example: 800x480 at 4 bytes per pixel is 1,536,000 bytes for both buffers.
            int bytesPerFrame = pixelWidth * pixelHeight * bytesPerPixel;
            mBuffer = ByteBuffer.allocateDirect(bytesPerFrame);
            mResultBytes = new byte[bytesPerFrame];
        }

        @Override
        public void run() {
            synchronized (MapDrawing.this) {
                // Only the check runs under the lock; the native paint runs outside it, so a slow
                // paint does not block onFrame or stopMapUpdate.
                if (mRenderer == 0 || mPeriod <= 0) return;
            }
            int length = Natives.paintFrame(mRenderer, false, mBuffer);
            if (length > 0) {
                mBuffer.rewind();
                // Only length bytes are copied; any bytes past that in mResultBytes keep earlier
                // data, and updateMap receives length so it can ignore them.
                mBuffer.get(mResultBytes, 0, length);
                if (mTalteVioLstnr.updateMap(length, mResultBytes) == -1) {
                    Log.e(TAG, "Connection is broken");
                    // The disconnect runs on the main looper, not on the drawing thread.
                    new Handler(Looper.getMainLooper()).post(()->mLink.deviceDisconnected(null));
                }
            }
        }
    }

}
