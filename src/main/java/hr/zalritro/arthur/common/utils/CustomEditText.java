package hr.zalritro.arthur.common.utils;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import hr.zalritro.arthur.common.TextInputCallback;

/**
 * Edit box over the phone's own screen: the system keyboard types into it, and its return key
 * submits the text to the callback.
 */
public class CustomEditText extends TextInputCallback.EditorView {
    public CustomEditText(Context context) {
        super(context);
    }

    @Override
    protected void initialize(TextInputCallback callback) {
        // Removing first keeps repeated initialize calls from registering the same watcher twice.
        removeTextChangedListener(callback.getTextWatcher());
        addTextChangedListener(callback.getTextWatcher());

        // IME_NULL or the callback's own return key means done; every action is consumed.
        setOnEditorActionListener((view, action, event) -> {
            hideKeyboard();
            callback.setDone(action == EditorInfo.IME_NULL || action == TextInputCallback.cvtReturnType(callback.getReturnKey()));
            return true;
        });
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void showKeyboard() {
        // Posted so the keyboard is asked for once the focus given just before has settled.
        post(() -> inputMethodManager().showSoftInput(this, InputMethodManager.SHOW_IMPLICIT));
    }

    @Override
    protected void hideKeyboard() {
        inputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
