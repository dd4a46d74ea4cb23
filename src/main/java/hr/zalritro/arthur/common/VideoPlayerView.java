/*
 * Wraps VideoView as the PlayerControls implementation and tracks a numeric playbackState, which
 * status() reports. setSource marks loading and sets the path; once prepared, the player starts
 * and the state becomes playing. Completion sets the state to 2, and errors set it to 4 and are
 * reported as handled. play, pause and stop set the state as well as driving the player, and the
 * back key is forwarded to native code through ScreenData. The view starts invisible and drawn on
 * top; show and hide switch its visibility, and hide also stops playback.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * Simple video player view placed over the screen.
 * Playback state: 0 stopped, 1 loading, 2 paused or ended, 3 playing, 4 error.
 */
class VideoPlayerView extends VideoView implements PlayerControls
{
	public int playbackState = 0;

	private long screenId;


	public VideoPlayerView(Context context, long screenId)
	{
		super(context);
		setVisibility(INVISIBLE);
		// Draws the video surface above the window so it is not hidden behind other content.
		this.setZOrderOnTop(true);

		this.screenId = screenId;

		this.setOnCompletionListener((MediaPlayer mp) -> onPlaybackEnded(mp));
		this.setOnErrorListener((MediaPlayer mp, int what, int extra) -> onPlaybackError(mp, what, extra));
		this.setOnPreparedListener((MediaPlayer mp) -> onVideoPrepared(mp));
	}

	private void onPlaybackEnded(MediaPlayer mp)
	{
		AppLog.info(this, "video has ended");
		playbackState = 2;
	}
	private boolean onPlaybackError(MediaPlayer mp, int what, int extra)
	{
		AppLog.warn(this, "onError: " + what + " " + extra);
		playbackState = 4;
		// Returning true marks the error as handled, so the completion listener is not called and
		// state 4 is not overwritten by 2.
		return true;
	}
	private void onVideoPrepared(MediaPlayer mediaPlayer)
	{
		AppLog.info(this, "ready to play");
		start();
		playbackState = 3;
	}

	@Override
	public void play()
	{
		// The state is set before the check, so it reads playing even when the player was already
		// playing.
		playbackState = 3;
		if (isPlaying())
			return;
		this.start();
	}
	/**
	 * Pauses and rewinds to the start if possible
	 */
	@Override
	public void rewind()
	{
		// Goes through this class's pause, so the state changes to 2 only if the video was playing
		// and could pause.
		pause();
		if (canSeekBackward())
			seekTo(0);
	}

	@Override
	public void setSource(String source)
	{
		if (isPlaying())
			stopPlayback();
		// Stays at loading until the prepared listener starts playback.
		playbackState = 1;
		setVideoPath(source);

	}

	@Override
	public void hide()
	{
		if (isPlaying())
			stopPlayback();
		setVisibility(View.INVISIBLE);

	}

	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		if (code == KeyEvent.KEYCODE_BACK)
		{
			// The key-down is consumed whatever the native call returns, while key-up returns the
			// native result.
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

	@Override
	public void pause()
	{
		// Does nothing unless the video is playing and can pause, so the state stays as it was.
		if (isPlaying())
		{
			if (canPause())
			{
				playbackState = 2;
				super.pause();
			}
		}
	}



	@Override
	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	@Override
	public int status()
	{
		return this.playbackState;
	}

	@Override
	public void stop()
	{
		// Set to stopped even when nothing is playing.
		playbackState = 0;
		if (isPlaying())
			stopPlayback();
	}
}
