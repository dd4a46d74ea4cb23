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
	 * Tag used to find an editor already in the root view, so one editor per root view is reused
	 * instead of adding another.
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

	private Rect mSavedRect;
	private float mTextSize;
	private String mText = "";
	private boolean mFocused;
	private boolean mWasVisible;
	private String mPlaceHolder = "";
	private int mKeyboardType, mTextColor = Color.BLACK, mHintColor = Color.LTGRAY;

	// Editor Box View Class
	private EditorView mEditor;

	private int mReturnType;
	private boolean mDone;


	/**
	 * Registering on construction makes the screen drop its previous callback, and that callback's
	 * editor view is removed.
	 */
	public TextInputCallback(long controller, float size)
	{
		mTextSize = size;
		mDisplayID = controller;

		// attach edit pEditor to the screen...
		ScreenData.setEditText(mDisplayID, this);
	}


	/**
	 * Re-applies the last shown rect, text state, keyboard type and focus to an editor that may
	 * have been rebuilt for a new root view.
	 */
	private void _reload()
	{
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
		// This cast holds only when the root view is a RelativeLayout, which converts the plain
		// params given in createControl.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
		p.leftMargin = mSavedRect.left;
		p.topMargin = mSavedRect.top;
		p.height = mSavedRect.height();
		p.width = mSavedRect.width();
		mEditor.setLayoutParams(p);
	}
	static void updateText(TextInputCallback callback, String text)
	{
		callback.mText = text;
	}

	/**
	 * The editor is added filling the parent; show() then narrows it through margins and size.
	 */
	public static CustomEditText createControl(ViewGroup parent)
	{
		Context context = parent.getContext();
		CustomEditText editor = new CustomEditText(context);
		parent.addView(editor, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return editor;
	}
	private boolean ensureEditText(ViewGroup parent)
	{
		mEditor = parent.findViewWithTag(EDITOR_ID);
		if (mEditor == null)
		{
			// Make sure mText control is created...
			mEditor = createControl(parent);
			mEditor.setTag(EDITOR_ID);
		}
		return true;
	}
	/**
	 * Returns false while the screen has no root view. A new editor is built when none exists or
	 * when the root view's context differs from the one the old editor was made with; current
	 * state is pushed either way.
	 */
	private boolean init()
	{
		ViewGroup _parent = ScreenData.getRootView(mDisplayID);
		if (_parent == null)
			return false;
		if (mEditor == null || _parent.getContext() != mEditor.getOrigContext())
		{
			AppLog.info(this, "new text control");
			if (mEditor != null)
			{
				AppLog.info(this, "context expired");
				clean();
			}
			else
				AppLog.info(this, "no old control");

			if (ensureEditText(_parent) == false)
				return false;

			mEditor.initialize(this);
		}
		mEditor.update(this);
		return true;
	}
	public static void showKeyboard(long screen, boolean visible)
	{
		TextInputCallback pData = ScreenData.getEditText(screen);
		if (pData == null)
			return;
		TextInputCallback.EditorView editTextVis = pData.mEditor;
		if (editTextVis == null)
			return;
		if (visible) {
			editTextVis.showKeyboard();
		}
		else
			editTextVis.hideKeyboard();
	}

	public void clean()
	{
		if (mEditor == null)
			return;

		ViewParent pp = mEditor.getParent();
		if (pp instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)pp;
			vg.removeView(mEditor);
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
		return (mEditor != null && mEditor.getVisibility() == View.VISIBLE);
	}

	public void hide()
	{
		mFocused = false;
		if (mEditor == null)
			return;

		mEditor.hideKeyboard();
		mEditor.setVisibility(View.GONE);
	}
	/**
	 * Does nothing before the first show(), since there is no rect to restore. Posting to the main
	 * looper keeps the view work on the UI thread whichever thread calls this.
	 */
	public void reload()
	{
		if (mSavedRect == null)
			return;

		Handler hd = new Handler(Looper.getMainLooper());
		hd.post(() -> {

			_reload();
		});
	}
	public void setDone(boolean done)
	{
		// Setting done hides the editor and keyboard; clearing it leaves visibility as it is.
		if ((mDone = done) == true)
			hide();
	}
	public void setKeyboardType(int type)
	{
		// Stored even without an editor so that _reload applies it later. Type 0 is capitalised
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
	public void setStyle(int text_color, int hint_color, String font, float size)
	{
		mTextSize = size;
		// Colours arrive as RGBA ints. A hidden editor is not touched here and picks up the values
		// on its next update.
		mTextColor = Callback.from_rgba_int(text_color);
		mHintColor = Callback.from_rgba_int(hint_color);
		if (mEditor != null && mEditor.isShown())
			mEditor.update(this);
	}
	public void setText(String text)
	{
		mText = text;
		if (mEditor != null && mEditor.isShown())
		{
			mEditor.setText(mText);
			mEditor.setSelection(mText.length());
		}
	}
	/**
	 * Corners may come in any order. For example, (100, 50, 20, 10) gives left 20, top 10, width
	 * 80, height 40.
	 */
	public void show(int placed_l, int placed_t, int placed_x, int placed_y)
	{
		if (init() == false)
			return;

		if (isVisible() == false)
			// Keep the done state if already visible
			mDone = false;

		int _left = Math.min(placed_l, placed_x),
		    _top = Math.min(placed_t, placed_y),
		    width = Math.abs(placed_x - placed_l),
		    height = Math.abs(placed_y - placed_t);
		if (mEditor.getWidth() != width)
			mEditor.setWidth(width);
		if (mEditor.getHeight() != height)
			mEditor.setHeight(height);
		if (mEditor.getVisibility() != View.VISIBLE)
			mEditor.setVisibility(View.VISIBLE);

		// The keyboard is requested only when focus is first gained, so repeated calls that only
		// move the box do not reopen it.
		if (!mFocused)
		{
			mFocused = true;
			mEditor.requestFocus();
			mEditor.showKeyboard();
		}

		// Saved so that reload can place a rebuilt editor at the same spot.
		mSavedRect = new Rect(_left, _top, _left + width, _top + height);

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
		// Params are reassigned only on change, avoiding a relayout on every call.
		if (p.leftMargin != _left || p.topMargin != _top || p.height != height || p.width != width)
		{
			p.leftMargin = _left;
			p.topMargin = _top;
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
			updateText(TextInputCallback.this, editable.toString());
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}
		@Override
		public void onTextChanged(CharSequence Sequence, int start, int before, int count)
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
			setVisibility(View.GONE);

			// Auto-sizing is off so the pixel size taken from the callback is used as given.
			if (Build.VERSION.SDK_INT >= 26)
				setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE);

			setPadding(0, 0, 0, 2);

			// With this plugin present, Latin-script locales get the plugin font. If loading the
			// asset fails, the default typeface stays.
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

		/**
		 * Each property is set only when it differs, so repeated updates do not reset the cursor.
		 * Replacing the text moves the cursor to the end. The no-extract flag stops the keyboard
		 * from opening a full-screen edit field.
		 */
		protected void update(TextInputCallback callback)
		{
			if (getTextSize() != callback.getTextSize())
				setTextSize(TypedValue.COMPLEX_UNIT_PX, callback.getTextSize());
			if (getCurrentTextColor() != callback.getTextColor())
				setTextColor(callback.getTextColor());
			if (getCurrentHintTextColor() != callback.getHintColor())
				setHintTextColor(callback.getHintColor());

			String text = callback.getText();

			if (TextUtils.equals(text, getText().toString()) == false)
			{
				setText(callback.getText());
				setSelection(callback.getText().length());
			}
			String caption = callback.getPlaceholder();
			if (TextUtils.equals(caption, getHint()) == false)
				setHint(callback.getPlaceholder());

			int imeFlags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | cvtReturnType(callback.getReturnKey());

			if (getImeOptions() != imeFlags)
				setImeOptions(imeFlags);
		}
	}
}
