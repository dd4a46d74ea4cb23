package hr.zalritro.arthur.common.plugins;

/**
 * Audio output contract; Plugins forwards each call to whichever implementation is active.
 */
public interface IPluginAudio {

    void abandonFocus();

    boolean audioData(byte[] data, int urgentIndex, int urgentCount);

    void audioFlush();

    int audioStream();

    int getVolume();

    boolean isAudioCaptured();

    boolean playTone(String tone, byte[] mode);

    int requestFocus();

    void setVolume(int volume);

    int voiceDelay();
}
