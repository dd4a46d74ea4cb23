/*
 * Streams PCM data to an AudioTrack while holding audio focus from both the plugin layer and the
 * system. requestPlayback must run first: it stores the plugin's focus result in focusState, then
 * takes system focus and starts the track. write then either forwards data to the plugin or feeds
 * the track, ending the session once focus is lost or a plugin call starts. flush pads the tail,
 * and stopPlayback returns both focus grants and clears the state.
 */
package hr.zalritro.arthur.common;

import android.media.AudioManager;
import android.media.AudioTrack;

import hr.zalritro.arthur.common.plugins.Plugins;

import media.AudioFocusHelper;

public class FocusedAudioSink implements AudioManager.OnAudioFocusChangeListener {
    private final AudioTrack audioTrack;
    private int bytesWritten = 0;
    // -1 while no audio focus is held
    private int focusState = -1;
    private final int audioStream;
    private final AudioFocusHelper audioHelper;
    private AudioFocusHelper.AudioFocusRequest focusRequest;
    private final int bufferSize;
    /**
     * Set by the focus callback on loss and checked by write; requestPlayback clears it for each
     * new session.
     */
    private volatile boolean forceStopped;

    public FocusedAudioSink(AudioManager audioManager, int audioFreq, int channelConfiguration, int audioFormat) {
        audioStream = Plugins.getInstance().audioStream();
        audioHelper = AudioFocusHelper.create(audioManager);
        bufferSize = AudioFocusHelper.getMinBufferSize(audioFreq, channelConfiguration, audioFormat);
        audioTrack = audioHelper.createTrack(audioStream, audioFreq, channelConfiguration, audioFormat, bufferSize);
    }

    private void padTailToBuffer() {
        AudioFocusHelper.flushTrack(audioTrack, bufferSize, bytesWritten);
    }

    private boolean isPluginBlocking() {
        return Plugins.getInstance().isCallActive();
    }

    public void flush() {
        if (focusState == -1) {
            return;
        }

        // Tail padding applies only to track playback under full focus; in every held state the
        // plugin is still told to flush.
        if (focusState == AudioManager.AUDIOFOCUS_GAIN && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                padTailToBuffer();
                bytesWritten = 0;
            }
            catch(IllegalStateException ignored) {}
        }

        Plugins.getInstance().audioFlush();
    }

    /**
     *
     * @return 0 = OK, -2 = no focus, -3 = call active
     */
    public int requestPlayback() {

        // Clearing the stop flag and focus first means a call-active return leaves focusState at
        // -1.
        forceStopped = false;
        focusState = -1;

        if (isPluginBlocking()) {
            return -3;
        }

        focusState = Plugins.getInstance().requestFocus();
        // Any other plugin result returns -2 but stays in focusState; for example a result of 2
        // makes later write calls hand data to the plugin and flush call audioFlush, while the
        // track is never started.
        if (focusState != AudioManager.AUDIOFOCUS_GAIN) {
            return -2;
        }
        bytesWritten = 0;
        // System focus is requested only after the plugin granted full focus, using the same
        // stream as the track.
        focusRequest = audioHelper.requestFocus(this, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (focusRequest.result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                AppLog.error(this, "Ilegal play state");
                audioHelper.abandonFocus(focusRequest);
                focusRequest = null;
                Plugins.getInstance().abandonFocus();
                focusState = -1;
                return -2;
            }
            return 0;
        }
        else {
            focusState = -1;
            return -2;
        }
    }

    public void release() {
        audioTrack.release();
    }

    public void stopPlayback() {
        if (focusState == -1) {
            return;
        }

        // The track is stopped and system focus returned only for a playing full-focus session;
        // for any other held state only plugin focus is given back.
        if (focusState == AudioManager.AUDIOFOCUS_GAIN && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                audioTrack.stop();
            }
            catch(IllegalStateException ignored) {}
            if (focusRequest != null) {
                audioHelper.abandonFocus(focusRequest);
                focusRequest = null;
            }
        }
        Plugins.getInstance().abandonFocus();
        focusState = -1;
        bytesWritten = 0;
    }

    /**
     * @param audioData PCM data to play
     * @return number of bytes written, or a negative AudioTrack error code
     */
    public int write(byte[] audioData) {
        // Checks run in order: no session, plugin route, forced stop, track not playing, active
        // plugin call; the forced-stop and call checks end the session through stopPlayback.
        if (focusState == -1) {
            return AudioTrack.ERROR_BAD_VALUE;
        }

        // The plugin's boolean result maps to the full length on success or AudioTrack.ERROR on
        // failure.
        if (focusState == 2) {
            // hand the data to the plugin
            return Plugins.getInstance().audioData(audioData, 0, audioData.length) ? audioData.length : AudioTrack.ERROR;
        }

        if (forceStopped) {
            AppLog.info(this, "Audio force stopped in write()");
            stopPlayback();
            return AudioTrack.ERROR_INVALID_OPERATION;
        }

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return AudioTrack.ERROR;
        }

        if (isPluginBlocking()) {
            stopPlayback();
            return AudioTrack.ERROR_INVALID_OPERATION;
        }

        try {
            bytesWritten += audioData.length;
            audioTrack.write(audioData, 0, audioData.length);
        }
        catch (IllegalStateException ignored) {
            return AudioTrack.ERROR;
        }
        return audioData.length;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AppLog.info(this, "AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                AppLog.info(this, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                AppLog.info(this, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AppLog.info(this, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            // Only transient or full focus loss stop playback, and only at the next write, which
            // sees the flag; ducking and gains are just logged.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppLog.info(this, "AUDIOFOCUS_LOSS_TRANSIENT");
                forceStopped = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AppLog.info(this, "AUDIOFOCUS_LOSS - stopping the play");
                forceStopped = true;
                break;
        }
    }
}
