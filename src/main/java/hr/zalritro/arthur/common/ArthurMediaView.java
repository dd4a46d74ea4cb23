package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Holds one VideoPlayerView for a display, hosted in a full-size RelativeLayout that is added to
 * that display's root view, and hands it the engine's calls.
 */
public class ArthurMediaView {
    private RelativeLayout mLayout;
    private VideoPlayerView mVideoView;
    private final long mDisplayId;

    public ArthurMediaView(long displayId) {
        mDisplayId = displayId;
        init();
    }

    /**
     * False while the display has no root view. The player and layout are built again when the
     * root view's context differs from the player's.
     */
    private boolean init() {
        ViewGroup vg = ScreenData.getRootView(mDisplayId);
        if (vg == null)
            return mVideoView != null;

        if (mVideoView == null || vg.getContext() != mVideoView.getContext()) {
            Context ctx = vg.getContext();

            mVideoView = new VideoPlayerView(ctx, mDisplayId);

            mLayout = new RelativeLayout(ctx);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLayout.addView(mVideoView, p);
            vg.addView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    public void setSource(String source) {
        if (init())
            mVideoView.setSource(source);
    }

    public void play() {
        if (init())
            mVideoView.play();
    }

    public void rewind() {
        if (init())
            mVideoView.rewind();
    }

    public void pause() {
        if (init())
            mVideoView.pause();
    }

    public void stop() {
        if (init())
            mVideoView.stop();
    }

    public void show() {
        if (init())
            mVideoView.show();
    }

    public void hide() {
        if (init())
            mVideoView.hide();
    }

    public int status() {
        return init() ? mVideoView.status() : 0;
    }
}
