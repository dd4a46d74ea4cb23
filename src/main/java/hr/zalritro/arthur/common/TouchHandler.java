/*
 * Filters key codes for forwarding and packs Android touch events into fixed arrays for native
 * code. The three pointer arrays are reused on each call, so their contents hold only until the
 * next forwardTouch.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.MotionEvent;

import hr.zalritro.arthur.common.plugins.Plugins;

public class TouchHandler  {
    final long[] pointerIds = new long[5];
    final int[] pointerX = new int[5];
    final int[] pointerY = new int[5];


    /**
     * The plugin veto comes first; after it, volume, mute, audio-track and top-menu keys and all
     * listed media keys are kept from native code, and everything else is forwarded.
     */
    public static boolean shouldForwardKey(int keyCode) {
        Plugins plugins = Plugins.getInstance();
        if (!plugins.isDeviceAllowed(keyCode))
            return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
            case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                // Do not send these keys to Nav
                return false;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                // Do not intercept media keys
                return false;
        }
        return true;
    }

    public boolean forwardTouch(long screenId, MotionEvent event) {
        int action = event.getActionMasked();
        boolean pointersDown = true;
        int liftedIndex = -1;
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointersDown = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                liftedIndex = event.getActionIndex();
                break;
        }
        // At most five pointers are sent; slots beyond count keep values from earlier events.
        int count = Math.min(event.getPointerCount(), 5);
        int active = 0;
        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            // Coordinates become fixed point with eight fractional bits: x = 12.5 becomes 3200.
            pointerX[i] = (int)(event.getX(i) * 0x100);
            pointerY[i] = (int)(event.getY(i) * 0x100);
            // Bit i of active marks pointer i as still down. UP and CANCEL clear every bit, while
            // POINTER_UP clears only the lifted index, so lifting the second of three pointers
            // gives 0b101 = 5.
            if (pointersDown && i != liftedIndex)
                active |= 1 << i;
        }
        Natives.touchEvent(screenId, event.getEventTime(), count, pointerIds, pointerX, pointerY, active);

        return true;
    }
}
