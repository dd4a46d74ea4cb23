package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Web view placed over the screen; link handling is checked by native code.
 * Load state: 0 finished, 1 error, 2 loading.
 */
class WebContentView extends WebView
{
	private String baseUrl;

	private long nativeHandle;

	private long screenId;

	public int loadState = 0;


	public WebContentView(Context context, long screenId)
	{
		super(context);
		this.screenId = screenId;

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Re-runs the URL check. The state returns to finished only for a URL that may
				// load here and only when no error was reported; otherwise it keeps its previous
				// value.
				boolean blocked = shouldOverrideUrlLoading(view, url);
				if (blocked == false && loadState != 1)
					loadState = 0;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				loadState = 2;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failedUrl)
			{
				loadState = 1;
				AppLog.warn(description);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url)
			{
				// The base URL itself always loads here. With a native handle set, native code
				// decides, and true from it allows loading.
				if (baseUrl != null && baseUrl.equals(url))
					return false;
				// Let native code decide...
				if (nativeHandle != 0)
					return Natives.webViewCheckUrl(url, nativeHandle) == false;


				// Without a native handle, nothing but the base URL loads here. URLs not starting
				// with baseUrl are handed to openUrl.
				if (baseUrl != null)
					// Open foreign links externally
					if (url.startsWith(baseUrl) == false)
						Callback.instance().openUrl(url, "");

				// do not load it here
				return true;
			}
		});
	}

	public void hideView()
	{
		setVisibility(View.GONE);
	}
	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
	public void setNativeHandle(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}
	/**
	 * Arguments are corners. For example, (10, 20, 110, 70) gives 100 by 50. The cast needs a
	 * RelativeLayout parent, and the view is made visible afterwards.
	 */
	public void setBounds(int left, int top, int right, int bottom)
	{
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.getLayoutParams();
		p.leftMargin = left;
		p.topMargin = top;
		p.height = bottom - top;
		p.width = right - left;
		this.setLayoutParams(p);

		setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		// Back goes to the native screen instead of web history and is consumed on key down.
		if (code == KeyEvent.KEYCODE_BACK)
		{
			ScreenData.sendKeyDown(screenId, code, event);
			return true;
		}
		return super.onKeyDown(code, event);
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK)
		{
			return ScreenData.sendKeyUp(screenId, code, event);
		}
		return super.onKeyUp(code, event);
	}
}
