package car;

import android.media.AudioManager;

import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.plugins.IPluginAudio;

/**
 * The plain audio behaviour a car link's IPluginAudio falls back to: the phone's music stream and
 * its volume, no extra flush and no voice delay.
 */
public final class CarAudioHelper {
    private CarAudioHelper() {
    }

    public static int getStream(IPluginAudio audio) {
        return AudioManager.STREAM_MUSIC;
    }

    public static int getAudioVolume(IPluginAudio audio) {
        return audio.getVolume();
    }

    public static void flush(IPluginAudio audio) {
    }

    public static int getVolume(IPluginAudio audio) {
        return Plugins.getStreamVolumePercent(audio.audioStream());
    }

    public static void setVolume(IPluginAudio audio, int percent) {
        Plugins.setStreamVolumePercent(audio.audioStream(), percent);
    }

    public static int getVoiceDelay(IPluginAudio audio) {
        return 0;
    }
}
