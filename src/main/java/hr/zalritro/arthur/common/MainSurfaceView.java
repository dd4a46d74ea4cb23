package hr.zalritro.arthur.common;

import android.content.Context;

/**
 * Surface view of App: the phone's own screen, which the engine draws as its main screen.
 */
public class MainSurfaceView extends MGLSurfaceView {
    /** "main" in quavarel.NotificationMasks: touches, keys, imap, dock and native_kbd. */
    final static int MAIN_FLAGS = 31;

    public MainSurfaceView(Context context) {
        super(context);
    }

    @Override
    public int getScreenFlags() {
        return MAIN_FLAGS;
    }
}
