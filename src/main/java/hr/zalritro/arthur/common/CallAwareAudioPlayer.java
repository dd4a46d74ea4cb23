/*
 * Plays one-shot PCM clips on the ThreadProvider looper, dropping any clip that arrives while a
 * call is active. Clips posted through playAsync run one after another on that thread. Each one
 * takes transient duckable focus and is written whole to the single AudioTrack made in the
 * constructor, then the track stops and focus is returned.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import hr.zalritro.arthur.common.carlink.CarLinks;

import media.AudioFocusHelper;
import media.ThreadProvider;

public class CallAwareAudioPlayer implements AudioManager.OnAudioFocusChangeListener {
    private final AudioFocusHelper audioHelper;
    private final AudioTrack audioTrack;
    private final Handler handler;

    public CallAwareAudioPlayer(Context context) {
        audioHelper = AudioFocusHelper.create((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        audioTrack = audioHelper.createPcmTrack(AudioManager.STREAM_MUSIC, 16, 44100, 1);

        this.handler = new Handler(ThreadProvider.getInstance().getLooper());

    }

    /**
     * A call counts as active if either the car link reports one or the audio mode is in-call.
     */
    private boolean isBlockedByCall() {
        return CarLinks.getInstance().inCall() || audioHelper.getMode() == AudioManager.MODE_IN_CALL;
    }

    private void playDeferred(byte[] wavData) {
        playNow(wavData);
    }

    private void playNow(byte[] wavData) {
        if (isBlockedByCall()) {
            return;
        }
        // After release the track is no longer initialized, so clips queued later are dropped
        // here.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return;
        }
        final AudioFocusHelper.AudioFocusRequest focusRequest = audioHelper.requestFocus(this, audioTrack.getStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        try {
            audioTrack.play();
            audioTrack.write(wavData, 0, wavData.length);
            audioTrack.stop();
        }
        catch (IllegalStateException ignored) {}
        // Focus is given back even when the track threw, because the exception is swallowed above.
        audioHelper.abandonFocus(focusRequest);
    }

    public void playAsync(byte[] wavData) {
        if (handler != null && wavData != null && wavData.length != 0) {
            handler.post(() -> {
                playDeferred(wavData);
            });
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    public void release() {
        audioTrack.release();
    }
}
