package hr.zalritro.arthur.bosch;

import android.content.Context;

import com.bosch.myspin.serversdk.MySpinException;

import hr.zalritro.arthur.common.MGLSurfaceView;

/**
 * The engine's screen on the mySPIN car display: the bosch mode, or bosch2w on a two-wheeler,
 * with touches, keys, imap and dock.
 */
public class BoschGLDialogView extends MGLSurfaceView {
    public BoschGLDialogView(Context context) {
        super(context);
    }

    final static int BOSCH_FLAGS = 65551;
    final static int BOSCH_2W_FLAGS = 589839;
    @Override
    public int getScreenFlags() {
        try {
            return BoschCarlink.myspin().isTwoWheeler()
                ? BOSCH_2W_FLAGS
                : BOSCH_FLAGS;
        } catch (MySpinException e) {
            return BOSCH_FLAGS;
        }
    }
}
