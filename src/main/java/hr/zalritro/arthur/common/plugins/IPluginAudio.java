/*
 * Audio hooks a plugin may implement; the defaults decline PCM and tones, report focus as granted,
 * add no voice delay and read or set the music stream's volume as a percentage through Plugins.
 */
package hr.zalritro.arthur.common.plugins;

import android.media.AudioManager;

public interface IPluginAudio {

    default void abandonFocus() {
    }

    /** False when this plugin does not take the PCM, so the phone plays it. */
    default boolean audioData(byte[] data, int offset, int length) {
        return false;
    }

    default void audioFlush() {
    }

    default int audioStream() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * audioVolume goes through getVolume, so a plugin that overrides only getVolume changes both.
     */
    default int audioVolume() {
        return getVolume();
    }

    default int getVolume() {
        return Plugins.getStreamVolumePercent(audioStream());
    }

    default boolean isAudioCaptured() {
        return false;
    }

    default boolean playTone(String tone, byte[] data) {
        return false;
    }

    default int requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    default void setVolume(int volume) {
        Plugins.setStreamVolumePercent(audioStream(), volume);
    }

    default int voiceDelay() {
        return 0;
    }
}
