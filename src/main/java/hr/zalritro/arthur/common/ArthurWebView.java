/*
 * Shows web content on one display inside a full-size RelativeLayout added to that display's root
 * view. init() runs before each action and builds the view lazily, rebuilding it when the root
 * view's context changes and doing nothing while no root view exists. A global layout listener
 * shrinks the layout when the visible window height drops by more than a quarter of the root
 * height, as when a keyboard appears. show() and hide() fade the view in and out; load calls store
 * the native handle before loading.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

/**
 * Holds one WebContentView for a display, hosted in a full-size RelativeLayout that is added to
 * that display's root view.
 */
public class ArthurWebView {
    private RelativeLayout mLayout;
    private WebContentView mWebView;

    /**
     * Package-level access to the content view held by a container.
     */
    static WebContentView getWebView(ArthurWebView container) {
        return container.mWebView;
    }

    /**
     * Both fades are set to 500 ms in init().
     */
    Animation mFadeIn = new AlphaAnimation(0.f, 1.0f);
    Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);
    private int usableHeightPrevious;
    private final long mDisplayId;


    public ArthurWebView(long displayId) {
        mDisplayId = displayId;
        init();
    }

    /**
     * Height of the window area left visible, e.g. above a keyboard.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mLayout.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);  // Visible height of app window
    }

    /**
     * Returns with nothing built while the display has no root view, so every caller checks
     * mWebView for null.
     */
    private void init() {
        ViewGroup vg = ScreenData.getRootView(mDisplayId);
        if (vg == null)
            return;

        if (mWebView == null || vg.getContext() != mWebView.getContext()) {
            Context ctx = vg.getContext();

            mFadeIn.setDuration(500);
            mFadeOut.setDuration(500);


            mWebView = new WebContentView(ctx, mDisplayId);
            mWebView.setVisibility(View.GONE);
            mWebView.setFocusableInTouchMode(true);

            mLayout = new RelativeLayout(ctx);
            mLayout.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));

            mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
            vg.addView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * With root height 1000 and visible height 600 the difference 400 exceeds 250, so height
     * becomes 600; with visible 900 the difference 100 is small, so height returns to 1000.
     */
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mLayout.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                params.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                params.height = usableHeightSansKeyboard;
            }
            mLayout.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * The view is hidden and its native handle reset to 0 only after the fade-out ends.
     */
    public void hide() {
        init();
        if (mWebView != null) {
            mFadeOut.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    mWebView.hideView();
                    mWebView.setNativeHandle(0);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }

            });
            mWebView.startAnimation(mFadeOut);
        }
    }

    public void load(String url, long nativeHandle) {
        init();
        if (mWebView == null)
            return;
        mWebView.setNativeHandle(nativeHandle);
        mWebView.setBaseUrl(null);
        mWebView.loadUrl(url);
    }

    public void loadHtml(String content, String baseUrl, long nativeHandle) {
        init();
        if (mWebView == null)
            return;
        mWebView.setNativeHandle(nativeHandle);
        mWebView.setBaseUrl(baseUrl);
        mWebView.loadDataWithBaseURL(baseUrl, content, "text/html", null, null);
    }

    public void setCookie(String domain, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, cookie);
    }

    /**
     * Resetting usableHeightPrevious makes the next layout pass recompute the height; x and width
     * are passed with the smaller one first.
     */
    public void show(int x, int y, int width, int height) {
        init();
        if (mWebView != null) {
            usableHeightPrevious = 0;
            mWebView.setBounds(Math.min(x, width), y, Math.max(x, width), height);
            mWebView.startAnimation(mFadeIn);
            mWebView.requestFocus();
        }
    }

    /**
     * Without a page (no root view yet) nothing could load, so the error state 1 is returned.
     */
    public int status() {
        return mWebView != null ? mWebView.loadState : 1;
    }
}
