/*
 * Keeps a static table of per-screen state keyed by a long screen id: size, dpi, insets, a system
 * UI value, flags, a weakly held root view and a weakly held text input callback. addScreen
 * registers or replaces an entry, moves the live text input callback onto the replacement, and
 * asks it to reload when the root view changed. Lookups by id or flags, context and root view
 * lookup, and key forwarding to native code all go through that table. destroyAll frees the native
 * renderer and screen for each entry, then empties the table.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;

public class ScreenData
{
	/**
	 * Bit values that the constructor combines into renderingFlags.
	 */
	public static final int
		renderer_all_opengl = 63,

		renderer_threaded = 0x800, // 2048
		renderer_real_dpi = 64;

	/**
	 * Shared by every static method here; the key is the screen id, which addScreen also writes
	 * into the entry.
	 */
	private static final Hashtable<Long, ScreenData> mScreens = new Hashtable<Long, ScreenData>();


	/**
	 * Held weakly, so this table does not keep an editor alive. It is set by setEditText and
	 * carried over by addScreen.
	 */
	private WeakReference<TextInputCallback> mEditText;

	// Root view - owner
	private WeakReference<ViewGroup> mRootView;


	/**
	 * Set by addScreen, not by the constructors.
	 */
	public long screenId;

	/**
	 * Native renderer handle; destroyAll frees it only when it is nonzero.
	 */
	public long renderer;

	public int width;
	public int height;
	public int dpi;
	public boolean darkSystemUI;
	public final int
		renderingFlags,
		screenFlags;
	public Insets insets;
	public int systemUI;

	public ScreenData(int flags, int width, int height, int dpi, int screenFlags, ViewGroup rootView)
	{
		// Defaults systemUI to 0 and insets to Insets.NONE.
		this(flags, width, height, dpi, screenFlags, 0, Insets.NONE, rootView);
	}

	public ScreenData(int flags, int width, int height, int dpi, int screenFlags, int systemUI, Insets insets, ViewGroup rootView)
	{
		this.width = width;
		this.height = height;
		this.dpi = dpi;
		this.screenFlags = screenFlags;
		this.insets = insets;
		this.systemUI = systemUI;
		// Only the low byte of flags is tested. For example, flags 0x101 gives all three bits,
		// while 0x102 gives only threaded and real-dpi, which is 2048 + 64 = 2112.
		if ((flags & 0xff) == 1)
			this.renderingFlags = renderer_threaded | renderer_real_dpi | renderer_all_opengl;
		else
			this.renderingFlags = renderer_threaded | renderer_real_dpi;

		// Held weakly, so getRootView and getContext return null once the view has been collected.
		this.mRootView = new WeakReference<ViewGroup>(rootView);
	}


	public static void addScreen(long screenId, ScreenData data)
	{
		data.screenId = screenId;
		// Replaces any entry with the same id; if there was none, there is nothing to carry over.
		ScreenData old = mScreens.put(screenId, data);
		if (old == null)
			return;
		// transfer references to the new object...
		if (old.mEditText != null) {
			TextInputCallback textInputCallback = old.mEditText.get();
			if (textInputCallback != null) {
				data.mEditText = new WeakReference<>(textInputCallback);
				// editor is tied to the old root view, rebuild it in the new one
				if (old.mRootView.get() != data.mRootView.get()) {
					textInputCallback.reload();
				}
			}
		}
	}
	/**
	 * Needs the screen flags to be equal. If several screens match, the one returned depends on
	 * the Hashtable's iteration order.
	 */
	public static ScreenData byExactFlags(long flags)
	{
		for (Map.Entry<Long, ScreenData> e : mScreens.entrySet()) {

			if (e.getValue().screenFlags == flags)
				return e.getValue();
		}
		return null;
	}
	public static ScreenData byId(long screenId)
	{
		return mScreens.get(screenId);
	}
	/**
	 * Every bit in flags must be set in screenFlags. For example, screenFlags 0b0110 matches flags
	 * 0b0100 but not 0b1100. Flags 0 matches the first screen visited.
	 */
	public static ScreenData byMatchingFlags(long flags)
	{
		for (Map.Entry<Long, ScreenData> e : mScreens.entrySet()) {

			if ((e.getValue().screenFlags & flags) == flags)
				return e.getValue();
		}
		return null;
	}

	static void destroyAll()
	{
		for (Map.Entry<Long, ScreenData> e : mScreens.entrySet()) {

			// The renderer is destroyed before its screen, and the table is cleared only after the
			// loop.
			if (e.getValue().renderer != 0)
				Natives.destroyRenderer(e.getValue().renderer);
			Natives.destroyScreen( e.getKey() );
		}
		mScreens.clear();
	}

	/**
	 * Null when the id is unknown or the root view has been collected.
	 */
	public static Context getContext(long screenId)
	{
		ViewGroup vg = ScreenData.getRootView(screenId);
		return (vg == null ? null : vg.getContext());
	}
	public static TextInputCallback getEditText(long screenId)
	{
		ScreenData data = mScreens.get(screenId);
		if (data == null)
		{
			AppLog.warn("ScreenData.getEditText - screen " + screenId + " does not exist");
			return null;
		}
		// Null when no callback is set or it has been collected.
		return (data.mEditText != null ? data.mEditText.get() : null);
	}
	public static ViewGroup getRootView(long screenId)
	{
		ScreenData data = mScreens.get(screenId);
		return (data == null ? null : data.mRootView.get());
	}
	/**
	 * Any Throwable from the display service is logged and swallowed.
	 */
	static void printDisplays(Context context)
	{
		try {
			DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			Display[] ds = dm.getDisplays();

			if (ds == null)
				return;
			for (int i = 0, l = ds.length; i < l; i++) {
				AppLog.info(ds[i].toString());
			}
		}
		catch(Throwable tr) {
			AppLog.warn("Could not log displays!", tr);
		}
	}
	public static boolean sendKeyDown(long screenId, int keyCode, KeyEvent event)
	{
		// Only the meta state is taken from the event; the result is whatever the native call
		// returns.
		return Natives.key(screenId, keyCode, event.getMetaState(), true);
	}
	public static boolean sendKeyUp(long screenId, int keyCode, KeyEvent event)
	{
		return Natives.key(screenId, keyCode, event.getMetaState(), false);
	}
	public static void setEditText(long screenId, TextInputCallback callback)
	{
		ScreenData data = mScreens.get(screenId);
		if (data == null)
		{
			AppLog.warn("ScreenData.setEditText - screen " + screenId + " does not exist");
			return;
		}
		// Setting the same callback again is a no-op. Otherwise the previous callback's clean()
		// removes its editor view from the layout before the reference is replaced.
		TextInputCallback current = (data.mEditText != null ? data.mEditText.get() : null);
		if (current == callback)
			return;
		// Free previous mEditor...
		if (current != null)
			current.clean();

		data.mEditText = new WeakReference<TextInputCallback>(callback);
	}

	/**
	 * Leaves insets, systemUI and the root view unchanged.
	 */
	public void update(int width, int height, int dpi)
	{
		this.width = width; this.height = height; this.dpi = dpi;
	}
	/**
	 * A null rootView keeps the current root view.
	 */
	public void update(int width, int height, int dpi, int systemUi, Insets insets, ViewGroup rootView)
	{
		this.width = width; this.height = height; this.dpi = dpi;
		this.insets = insets;
		this.systemUI = systemUi;
		if (rootView != null)
			this.mRootView = new WeakReference<ViewGroup>(rootView);
	}
}
