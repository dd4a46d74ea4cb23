/*
 * A Presentation for a secondary display whose whole content is one AppGLDialogView inside a
 * RelativeLayout. Starting and stopping are only logged before they are passed on to Presentation.
 */
package hr.zalritro.arthur.harman;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

@TargetApi(17)
public class ExternalPresentation extends Presentation {
    private static final String TAG = "HarmanPresentation";
    private AppGLDialogView mView;

    public ExternalPresentation(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only on Android O and later is the window type changed to a private presentation;
            // earlier versions keep the type Presentation gives it.
            getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
        }

        ViewGroup group = new RelativeLayout(getContext());
        mView = new AppGLDialogView(getContext());
        // MATCH_PARENT in both directions makes the GL view cover the whole presentation window.
        group.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(group);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "Presentation started");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Presentation stopped");
        super.onStop();
    }

}
