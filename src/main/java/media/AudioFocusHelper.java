package media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * Thin wrapper of the platform's AudioManager focus calls and AudioTrack creation for the app's
 * PCM players (FocusedAudioSink, CallAwareAudioPlayer, the TTS engine).
 */
public class AudioFocusHelper {

    /** A focus request as asked: result is the AudioManager answer (AUDIOFOCUS_REQUEST_*). */
    public static class AudioFocusRequest {
        public final int result;
        final AudioManager.OnAudioFocusChangeListener listener;
        final Object request;

        AudioFocusRequest(int result, AudioManager.OnAudioFocusChangeListener listener, Object request) {
            this.result = result;
            this.listener = listener;
            this.request = request;
        }
    }

    private final AudioManager audioManager;

    private AudioFocusHelper(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public static AudioFocusHelper create(AudioManager audioManager) {
        return new AudioFocusHelper(audioManager);
    }

    public static int getMinBufferSize(int sampleRate, int channelConfig, int format) {
        return AudioTrack.getMinBufferSize(sampleRate, channelConfig, format);
    }

    /**
     * A streaming track starts playing only once its buffer is full, so a short tail is padded
     * with silence up to the buffer size to make it play out.
     */
    public static void flushTrack(AudioTrack track, int bufferSize, int bytesWritten) {
        if (bytesWritten < bufferSize)
            track.write(new byte[bufferSize - bytesWritten], 0, bufferSize - bytesWritten);
    }

    public AudioTrack createTrack(int stream, int sampleRate, int channelConfig, int format, int bufferSize) {
        return new AudioTrack(stream, sampleRate, channelConfig, format, bufferSize, AudioTrack.MODE_STREAM);
    }

    /** A streaming track for plain PCM of the given sample size (8 or 16 bits) and channel count. */
    public AudioTrack createPcmTrack(int stream, int bits, int sampleRate, int channels) {
        int format = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        return createTrack(stream, sampleRate, channelConfig, format, getMinBufferSize(sampleRate, channelConfig, format));
    }

    public int getMode() {
        return audioManager.getMode();
    }

    public AudioFocusRequest requestFocus(AudioManager.OnAudioFocusChangeListener listener, int stream, int durationHint) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return new AudioFocusRequest(audioManager.requestAudioFocus(listener, stream, durationHint), listener, null);
        android.media.AudioFocusRequest request = new android.media.AudioFocusRequest.Builder(durationHint)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build())
                .setOnAudioFocusChangeListener(listener)
                .build();
        return new AudioFocusRequest(audioManager.requestAudioFocus(request), listener, request);
    }

    public void abandonFocus(AudioFocusRequest focusRequest) {
        if (focusRequest.request == null)
            audioManager.abandonAudioFocus(focusRequest.listener);
        else
            audioManager.abandonAudioFocusRequest((android.media.AudioFocusRequest) focusRequest.request);
    }
}
