/*
 * Holds the state of one overlay text field for a screen: text, placeholder, colours, size,
 * keyboard type, return key, focus, done flag and last bounds. It drives one EditorView, which is
 * found by tag in the screen's root view or created there. The constructor registers the callback
 * through ScreenData.setEditText, which cleans up any earlier callback's editor. show runs init to
 * attach or rebuild the editor, then sizes, places and focuses it; hide and setDone(true) drop
 * focus and hide it. reload posts reloadNow to the main thread to rebuild the editor from the
 * stored state.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.utils.CustomEditText;

import java.util.Locale;

/**
 * Text input callback delegate
 */
public class TextInputCallback
{
	/**
	 * Tag used to find an editor already placed in the root view, so an existing one is reused
	 * instead of a second being added.
	 */
	public static final int
		EDITOR_ID = 0xBEEF0001;

	private static final int
			bosch_offset = 10,

			return_key_default = 0,
			return_key_done = 1,
			return_key_next = 2,
			return_key_search = 3;

	private final long mDisplayID;

	/**
	 * Written by show. reload does nothing while it is null, and reloadNow takes the size and
	 * margins from it.
	 */
	private Rect mSavedRect;
	private float mTextSize;
	private String mText = "";
	/**
	 * Set true by the first show and false by hide; reloadNow uses it to choose visibility and
	 * whether to focus and open the keyboard.
	 */
	private boolean mFocused;
	private boolean mWasVisible;
	private String mPlaceHolder = "";
	private int mKeyboardType, mTextColor = Color.BLACK, mHintColor = Color.LTGRAY;

	// Editor Box View Class
	private EditorView mEditor;

	/**
	 * Holds a return_key_* value, which EditorView.update turns into an IME action through
	 * cvtReturnType.
	 */
	private int mReturnType;
	private boolean mDone;


	/**
	 * Registering in the constructor cleans up the editor of whatever callback the screen held
	 * before.
	 */
	public TextInputCallback(long displayId, float size)
	{
		mTextSize = size;
		mDisplayID = displayId;

		// attach the editor to the screen...
		ScreenData.setEditText(mDisplayID, this);
	}


	/**
	 * Rebuilds the editor from stored state in this order: push properties, size, keyboard type,
	 * visibility and focus, then margins. The cast requires the editor's layout params to be
	 * RelativeLayout.LayoutParams.
	 */
	private void reloadNow()
	{
		// Fails when the screen's root view is gone; nothing is rebuilt then.
		if (init() == false)
            return;

		mEditor.update(this);
		mEditor.setWidth(mSavedRect.width());
		mEditor.setHeight(mSavedRect.height());

		setKeyboardType(mKeyboardType);

		mEditor.setVisibility(mFocused ? View.VISIBLE : View.GONE);
		if (mFocused)
		{
			mEditor.requestFocus();
			mEditor.showKeyboard();
		}
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
		p.leftMargin = mSavedRect.left;
		p.topMargin = mSavedRect.top;
		p.height = mSavedRect.height();
		p.width = mSavedRect.width();
		mEditor.setLayoutParams(p);
	}

	public static CustomEditText createControl(ViewGroup parent)
	{
		Context context = parent.getContext();
		CustomEditText editor = new CustomEditText(context);
		// Added filling the parent; show and reloadNow later set its margins and size.
		parent.addView(editor, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return editor;
	}
	private boolean ensureEditText(ViewGroup parent)
	{
		// Reuses a tagged editor already in this parent before creating a new one.
		mEditor = parent.findViewWithTag(EDITOR_ID);
		if (mEditor == null)
		{
			// Make sure the text control is created...
			mEditor = createControl(parent);
			mEditor.setTag(EDITOR_ID);
		}
		return true;
	}
	private boolean init()
	{
		ViewGroup parent = ScreenData.getRootView(mDisplayID);
		if (parent == null)
			return false;
		// Rebuilds when there is no editor or the root view's context differs from the one the
		// editor was built with. The old editor is removed with clean() first.
		if (mEditor == null || parent.getContext() != mEditor.getOrigContext())
		{
			AppLog.info(this, "new text control");
			if (mEditor != null)
			{
				AppLog.info(this, "context expired");
				clean();
			}
			else
				AppLog.info(this, "no old control");

			if (ensureEditText(parent) == false)
				return false;

			mEditor.initialize(this);
		}
		// Runs on every successful init, so a reused editor also gets the current state.
		mEditor.update(this);
		return true;
	}
	/**
	 * Acts on the screen's current callback; does nothing when there is none or its editor has not
	 * been built.
	 */
	public static void showKeyboard(long screen, boolean visible)
	{
		TextInputCallback callback = ScreenData.getEditText(screen);
		if (callback == null)
			return;
		TextInputCallback.EditorView editor = callback.mEditor;
		if (editor == null)
			return;
		if (visible) {
			editor.showKeyboard();
		}
		else
			editor.hideKeyboard();
	}

	/**
	 * Only the view is discarded; stored state stays, so a later init rebuilds an equal editor.
	 */
	public void clean()
	{
		if (mEditor == null)
			return;

		ViewParent parent = mEditor.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)parent;
			group.removeView(mEditor);
		}
		mEditor = null;
	}
	public long getDisplayId()
	{
		return mDisplayID;
	}
	public int getHintColor()
	{
		return mHintColor;
	}
	public int getKeyboardType()
	{
		return mKeyboardType;
	}

	public String getPlaceholder()
	{
		return mPlaceHolder;
	}

	public int getReturnKey()
	{
		return mReturnType;
	}

	public String getText()
	{
		return mText;
	}

	public int getTextColor()
	{
		return mTextColor;
	}
	public float getTextSize()
	{
		return mTextSize;
	}

	public boolean isDone()
	{
		return mDone;
	}
	public boolean isVisible()
	{
		// False whenever no editor exists.
		return (mEditor != null && mEditor.getVisibility() == View.VISIBLE);
	}

	public void hide()
	{
		// Cleared even without an editor, so a later reloadNow keeps the field hidden.
		mFocused = false;
		if (mEditor == null)
			return;

		mEditor.hideKeyboard();
		mEditor.setVisibility(View.GONE);
	}
	public void reload()
	{
		if (mSavedRect == null)
			return;

		// Posted to the main looper so the view work runs on the UI thread whatever thread calls
		// reload.
		new Handler(Looper.getMainLooper()).post(() -> {

			reloadNow();
		});
	}
	public void setDone(boolean done)
	{
		// The assignment happens inside the test: true stores and hides, false only stores.
		if ((mDone = done) == true)
			hide();
	}
	public void setKeyboardType(int type)
	{
		// Stored even without an editor so that reloadNow applies it later. Type 0 is capitalised
		// text; any other value gives a number keyboard.
		mKeyboardType = type;
		if (mEditor == null)
			return;

		mEditor.setInputType(type == 0 ?
				(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) :
				InputType.TYPE_CLASS_NUMBER);
	}
	public void setPlaceholder(String placeholder)
	{
		mPlaceHolder = placeholder;
	}
	public void setReturnKey(int returnKey)
	{
		mReturnType = returnKey;
	}
	public void setStyle(int textColor, int hintColor, String font, float size)
	{
		mTextSize = size;
		// Colours are converted by Callback.from_rgba_int. The widget is refreshed only while
		// shown; otherwise the next init or update applies them.
		mTextColor = Callback.from_rgba_int(textColor);
		mHintColor = Callback.from_rgba_int(hintColor);
		if (mEditor != null && mEditor.isShown())
			mEditor.update(this);
	}
	public void setText(String text)
	{
		mText = text;
		// When the editor is not shown, only mText changes, and the next update copies it into the
		// widget.
		if (mEditor != null && mEditor.isShown())
		{
			mEditor.setText(mText);
			mEditor.setSelection(mText.length());
		}
	}
	public void show(int x1, int y1, int x2, int y2)
	{
		if (init() == false)
			return;

		if (isVisible() == false)
			// Keep the done state if already visible
			mDone = false;

		// The corners may come in any order. For example, (100, 50, 20, 10) gives left 20, top 10,
		// width 80 and height 40, and a saved rect of (20, 10, 100, 50).
		int left = Math.min(x1, x2),
		    top = Math.min(y1, y2),
		    width = Math.abs(x2 - x1),
		    height = Math.abs(y2 - y1);
		if (mEditor.getWidth() != width)
			mEditor.setWidth(width);
		if (mEditor.getHeight() != height)
			mEditor.setHeight(height);
		if (mEditor.getVisibility() != View.VISIBLE)
			mEditor.setVisibility(View.VISIBLE);

		// Focus and keyboard are requested only when moving from unfocused, so repeated show calls
		// for the same field do not reopen the keyboard.
		if (!mFocused)
		{
			mFocused = true;
			mEditor.requestFocus();
			mEditor.showKeyboard();
		}

		// Kept so that reload can rebuild the editor in the same place.
		mSavedRect = new Rect(left, top, left + width, top + height);

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
		// Layout params are written back only when a value changed.
		if (p.leftMargin != left || p.topMargin != top || p.height != height || p.width != width)
		{
			p.leftMargin = left;
			p.topMargin = top;
			p.height = height;
			p.width = width;
			mEditor.setLayoutParams(p);
		}
	}

	/**
	 * Maps a return key type (return_key_*) to an IME action.
	 */
	public static int cvtReturnType(int returnType)
	{
		switch (returnType)
		{
			case return_key_done:
				return EditorInfo.IME_ACTION_DONE;
			case return_key_next:
				return EditorInfo.IME_ACTION_NEXT;
			case return_key_search:
				return EditorInfo.IME_ACTION_SEARCH;
		}
		// return_key_default and any unknown value map to unspecified; for example, 2 gives
		// IME_ACTION_NEXT.
		return EditorInfo.IME_ACTION_UNSPECIFIED;
	}

	/**
	 * Stores the edited text back into the callback.
	 */
	private final TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable editable)
		{
			// Keeps mText equal to the typed text, so the text check in EditorView.update finds no
			// difference and does not overwrite what the user typed.
			mText = editable.toString();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	public TextWatcher getTextWatcher()
	{
		return mTextWatcher;
	}


	/**
	 * Base edit box placed over the screen.
	 */
	public static abstract class EditorView extends AppCompatEditText
	{
		/**
		 * init compares this with the root view's current context to tell whether the editor has
		 * to be rebuilt.
		 */
		public final Context origContext;

		public EditorView(Context context)
		{
			super(context);
			origContext = context;

			configure();
		}

		private void configure()
		{
			setFocusableInTouchMode(true);
			setFocusable(true);
			setSingleLine(true);
			setBackgroundColor(Color.TRANSPARENT);
			setTextColor(Color.BLACK);
			setHintTextColor(Color.LTGRAY);
			setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
			// Starts hidden until show or reloadNow makes it visible.
			setVisibility(View.GONE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE);

			setPadding(0, 0, 0, 2);

			// With that car link present and a Latin-script first locale, the asset font is used;
			// if loading fails, the exception is ignored and the default typeface stays.
			if (CarLinks.getInstance().hasCarlink("hr.zalritro.arthur.mg.MgPlugin"))
			{
				String script = getLocale().getScript();

				if (script.equalsIgnoreCase("Latn"))
				try
				{
					// Use the plugin font for Latin script
					setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Regular-MG.otf"));
				}
				catch(Exception e)
				{
				}
			}
		}

		private Locale getLocale()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				LocaleList locales = getContext().getResources().getConfiguration().getLocales();
				// Takes the first configured locale on API 24 and later; older versions read the
				// single legacy locale field.
				return locales.get(0);
			}
			else
				return getContext().getResources().getConfiguration().locale;
		}

		public Context getOrigContext()
		{
			return origContext;
		}

		protected abstract void initialize(TextInputCallback cb);
		protected abstract void hideKeyboard();

		protected abstract void showKeyboard();

		protected void update(TextInputCallback callback)
		{
			// getTextSize reports pixels, so the size is set in pixels to keep the comparison
			// consistent.
			if (getTextSize() != callback.getTextSize())
				setTextSize(TypedValue.COMPLEX_UNIT_PX, callback.getTextSize());
			if (getCurrentTextColor() != callback.getTextColor())
				setTextColor(callback.getTextColor());
			if (getCurrentHintTextColor() != callback.getHintColor())
				setHintTextColor(callback.getHintColor());

			String text = callback.getText();

			// Setting text moves the cursor to the end; unchanged text keeps the user's cursor.
			if (TextUtils.equals(text, getText().toString()) == false)
			{
				setText(callback.getText());
				setSelection(callback.getText().length());
			}
			String caption = callback.getPlaceholder();
			if (TextUtils.equals(caption, getHint()) == false)
				setHint(callback.getPlaceholder());

			// Always disables the fullscreen extract UI. For example, return key 1 gives
			// IME_ACTION_DONE combined with IME_FLAG_NO_EXTRACT_UI.
			int imeFlags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | cvtReturnType(callback.getReturnKey());

			if (getImeOptions() != imeFlags)
				setImeOptions(imeFlags);
		}
	}
}
