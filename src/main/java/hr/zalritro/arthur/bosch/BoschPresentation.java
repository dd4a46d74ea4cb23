/*
 * Shows a screen on a second Display as a Presentation, with a GL view and a full-size text editor
 * stacked in one RelativeLayout. It tells MySpinServerSDK when the presentation starts and stops.
 * The nested CustomEdit binds to a TextInputCallback in initialize and sets its background in
 * update from the callback's text color.
 */
package hr.zalritro.arthur.bosch;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.TextInputCallback;

public class BoschPresentation extends Presentation {
    private static final String TAG = "BoschPresentation";

    private BoschGLDialogView mView;

    public BoschPresentation(Context context, Display display) {
        super(context, display);
    }

    private void createEditControl(ViewGroup parent) {
        Context ctx = parent.getContext();
        View editText = new CustomEdit(ctx);
        editText.setTag(TextInputCallback.EDITOR_ID);
        parent.addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        ViewGroup rootLayout = new RelativeLayout(getContext());

        mView = new BoschGLDialogView(getContext());
        rootLayout.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The editor is added after the GL view, so it is drawn above it. Both fill the layout.
        createEditControl(rootLayout);

        setContentView(rootLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // App.getCurrentActivity() is null outside App's onResume-to-onPause window, so the SDK
        // can receive a null activity here.
        MySpinServerSDK.sharedInstance().onPresentationStarted(getWindow(), App.getCurrentActivity());
    }

    @Override
    protected void onStop() {
        super.onStop();

        MySpinServerSDK.sharedInstance().onPresentationStopped(getWindow());
    }

    static class CustomEdit extends TextInputCallback.EditorView {
        static final int bosch_background_light = 0xFFFFFFFF;
        static final int bosch_background_dark = 0;

        static final int bosch_offset = 16;

        public CustomEdit(Context ctx) {
            super(ctx);

            setPadding(0, bosch_offset, 0, 2);
        }

        @Override
        protected void update(TextInputCallback callback) {
            super.update(callback);

            // Dark text gets an opaque white background. Light text gets 0, which as ARGB is fully
            // transparent, so the GL view shows through.
            setBackgroundColor(isColorDark(callback.getTextColor()) ? bosch_background_light : bosch_background_dark);
        }

        private boolean isColorDark(int color) {
            // Luma-weighted brightness turned into a darkness from 0 to 1; alpha is ignored. For
            // 0xFF202020 each channel is 32, so darkness = 1 - 32/255 ≈ 0.87 and the color is
            // dark.
            double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

            if (darkness <= 0.5) {
                return false; // It's a light color
            }
            else {
                return true; // It's a dark color
            }
        }

        @Override
        protected void initialize(TextInputCallback callback) {
            // Removing before adding keeps an already attached watcher from being registered twice
            // when initialize runs again.
            removeTextChangedListener(callback.getTextWatcher());
            addTextChangedListener(callback.getTextWatcher());

            setOnEditorActionListener((view, action, event) -> {
              hideKeyboard();

              boolean done = false;

              // Done is true for IME_NULL or for the action that matches the callback's return
              // key. The listener returns true in every case, so the editor consumes all actions.
              if (action == EditorInfo.IME_NULL || (action == TextInputCallback.cvtReturnType(callback.getReturnKey()))) done = true;

              callback.setDone(done);
              return true;
            });

            setOnKeyListener((view, keyCode, event) -> {
              // Keys other than back return false and keep their default handling. Back is
              // swallowed unless the link reports a two-wheeler; if that query throws, back is
              // forwarded too. Both the down and up events reach Natives.key.
              if (keyCode == KeyEvent.KEYCODE_BACK) {
                try {
                  if (!BoschCarlink.myspin().isTwoWheeler()) return true; // do nothing
                } catch (MySpinException ignored) {

                }
              }
              else return false;

              Natives.key(callback.getDisplayId(), keyCode, event.getMetaState(),  event.getAction() == KeyEvent.ACTION_DOWN);

              return true;
            });
        }

        @Override
        protected void showKeyboard() {
            // empty
        }

        @Override
        protected void hideKeyboard() {
            // empty
        }
    }
}
