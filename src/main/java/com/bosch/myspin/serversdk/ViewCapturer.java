package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.ViewTreeObserver;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.bosch.myspin.serversdk.service.client.ClientView;
import com.bosch.myspin.serversdk.service.client.ClientViewList;
import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * Manages the capturing and streaming of Views to the client.
 * <p>
 * It can either copy the pixels of the views to a common canvas and stream that afterwards, or draw the views onto
 * the host's canvas directly.
 */
@MainThread
final class ViewCapturer {

    private static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;
    /**
     * If set to {@code true}, frames are captured.
     */
    static boolean captureEnabled = true;
    /**
     * Handler on which frames are drawn.
     */
    private final Handler handler;
    /**
     * Weak reference to the {@link ClientViewList} holding the client views.
     */
    private final WeakReference<ClientViewList> clientRef;
    /**
     * Host providing the {@link Canvas} frames are finally drawn on.
     */
    private final ViewHost host;
    /**
     * Bitmap backed canvas, used when direct drawing is off.
     */
    private Canvas canvas;
    /**
     * Bitmap backing {@link #canvas}.
     */
    private Bitmap bitmap;
    /**
     * SRC replaces destination pixels instead of blending, so copying the bitmap overwrites the
     * host canvas completely.
     */
    private final Paint paint;
    /**
     * Set by configure; used as the scale factor in drawScaledClient.
     */
    private float densityScale;
    /**
     * Whether streaming has started.
     * <p>
     * Once started, {@link #handler} will receive Runnables for drawing frames.
     */
    private boolean started;
    /**
     * If set to {@code true}, views have been updated and a frame needs to be drawn as soon as it is started.
     */
    private volatile boolean dirty;
    /**
     * If set to {@code true}, views will be drawn directly onto the {@link #host}'s canvas.
     */
    static boolean useDirectDraw;

    /**
     * The list is dereferenced right away to register the draw listener, so it must be non-null
     * here.
     */
    ViewCapturer(ViewHost host, ClientViewList ref, Handler handler) {
        this.handler = handler;
        this.host = host;
        this.clientRef = new WeakReference<>(ref);
        this.paint = new Paint();
        this.paint.setFilterBitmap(true);
        this.paint.setAntiAlias(true);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        addDrawListener();
    }

    private void addDrawListener() {
        ClientViewList clientViewList = clientRef.get();
        clientViewList.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // While stopped with a frame pending, later draws add nothing; start draws it. Once
                // started, every draw asks for a frame, and dirty is cleared when one is sent.
                if (dirty && !started) {
                    return;
                }
                onFrameAvailable();
            }
        });
    }

    /**
     * Only the bitmap is freed; canvas still wraps it, so configure must run again before the next
     * frame.
     */
    void recycle() {
        Logger.logDebug(logComponent, "ViewCapturer/ recycle()");
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    void start() {
        Logger.logDebug(logComponent, "ViewCapturer/ start()");
        started = true;
        // Views changed while stopped are drawn now, synchronously on the calling thread.
        if (dirty) {
            drawFrame();
        }
    }

    void stop() {
        Logger.logDebug(logComponent, "ViewCapturer/ stop()");
        started = false;
    }

    /**
     * Both canvases are reset to save count 1, dropping saves left by a client draw that threw.
     * canvas is null until configure has run.
     */
    private boolean drawClients() {
        ((MySpinServer) host).getCanvas().restoreToCount(1);
        canvas.restoreToCount(1);

        boolean drawn = false;

        for (ClientView client : clientRef.get().getClients()) {
            if (useDirectDraw && client.isOverlay()) {
                drawScaledClient(client);
            } else if (!client.isOverlay()) {
                drawClientOnto(client, useDirectDraw ? ((MySpinServer) host).getCanvas() : canvas);
            }
            // Any client counts as drawn, including overlays that bitmap mode skips in this loop.
            drawn = true;
        }

        // In bitmap mode, the composite is copied onto the host canvas first, and the topmost
        // client is then drawn scaled above it.
        if (drawn && !useDirectDraw) {
            ((MySpinServer) host).getCanvas().drawBitmap(bitmap, 0, 0, paint);
            // The top most client must be streamed last to the client's app.
            final ClientView topmostClient = clientRef.get().getTopClient();
            if (topmostClient != null) {
                drawScaledClient(topmostClient);
            }
        }
        return drawn;
    }

    private void drawFrame() {
        if (!captureEnabled) {
            return;
        }
        // If there are no clients, dirty stays as it was and no frame is sent.
        if (drawClients()) {
            dirty = false;
            ((MySpinServer) host).sendFrame();
        }
    }

    void onFrameAvailable() {
        if (!started) {
            // The frame is deferred; start draws it once streaming begins.
            dirty = true;
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because stop may run between posting and execution.
                if (!started) {
                    return;
                }
                drawFrame();
            }
        });
    }

    /**
     * Draws a scaled client to the clients canvas.
     *
     * @param client the client to draw
     */
    void drawScaledClient(@NonNull ClientView client) {
        // save/restoreToCount keeps the scale and the draw filter, which clears anti-aliasing,
        // from affecting later draws.
        final int save = ((MySpinServer) host).getCanvas().save();
        ((MySpinServer) host).getCanvas().setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        ((MySpinServer) host).getCanvas().scale(densityScale, densityScale);
        drawClientOnto(client, ((MySpinServer) host).getCanvas());
        ((MySpinServer) host).getCanvas().restoreToCount(save);
    }

    void drawClientOnto(ClientView client, Canvas canvas) {
        try {
            client.getView().draw(canvas);
        } catch (Exception ex) {
            // Drawing failures are logged and the frame goes on.
            Logger.logDebug(logComponent, "ViewCapturer/Exception while drawing", ex);
        }
    }

    void configure(int frameWidth, int frameHeight, float mySpinDensityScale, Bitmap.Config pixelFormat, int densityDpi) {
        Logger.logDebug(logComponent, "ViewCapturer/setAttributes() called with: frameWidth = [" + frameWidth + "], frameHeight = [" + frameHeight + "], mySpinDensityScale = [" + mySpinDensityScale + "], pixelFormat = [" + pixelFormat + "], densityDpi = [" + densityDpi + "]");
        // Bitmap size is the frame size times the scale, truncated; for example, 800 x 480 at 1.5
        // gives 1200 x 720. It is marked opaque.
        bitmap = Bitmap.createBitmap((int) (frameWidth * mySpinDensityScale), (int) (frameHeight * mySpinDensityScale), pixelFormat);
        bitmap.setHasAlpha(false);
        canvas = new Canvas(bitmap);
        canvas.setDensity(densityDpi);

        this.densityScale = mySpinDensityScale;
    }

}
