/*
 * A GL surface view for the external presentation. It picks its screen flags by which HARMAN
 * service variant is installed, can drop frames to cap the frame rate, and reports fixed dpi and
 * pixel-format values.
 */
package hr.zalritro.arthur.harman;

import android.content.Context;
import android.os.SystemClock;

import hr.zalritro.arthur.common.MGLSurfaceView;

public class AppGLDialogView extends MGLSurfaceView {
    public AppGLDialogView(Context context) {
        super(context);
    }

    final static int OSPREY_FLAGS = 458767;
    final static int SCONNECT_FLAGS = 393231;
    @Override
    public int getScreenFlags() {
        // isSconnect caches its answer after the first lookup, so the choice of flags does not
        // change while the process runs.
        return HarmanCarlink.isSconnect()
            ? SCONNECT_FLAGS
            : OSPREY_FLAGS;
    }

    private long mFrameTimestamp;
    public static int minFrameTimeMs = 0;
    @Override
    public void onFrame() {
        // Throttling applies only when minFrameTimeMs is above 15. Example with 40: a frame drawn
        // at 100 sets the timestamp, a frame at 130 is skipped because 140 > 130, and a frame at
        // 140 is drawn.
        if (minFrameTimeMs > 15) {
            long currentTime = SystemClock.uptimeMillis();
            if (mFrameTimestamp + minFrameTimeMs > currentTime)
                return;
            mFrameTimestamp = currentTime;
        }
        super.onFrame();
    }

    @Override
    public int getDpi() {
        return -213;
    }
    @Override
    protected int getPreferredPixelFormat() { return 512; }
}
