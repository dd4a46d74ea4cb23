/*
 * Turns plugin audio callbacks into actions on the Harman link. Focus requests and releases become
 * sound notifications sent through the link's Notifications object, and audio bytes are posted to
 * a navigation listener through the notification handler. mAudioType chooses between the AOAP and
 * raw PCM focus paths; level A devices are always put on AOAP, which also sleeps around the
 * notification. mLastFocus holds the last requestFocus result (-1 none, 1 AOAP, 2 raw) and
 * controls abandonFocus, isAudioCaptured and isAudioStarted. Most other overrides just call the
 * interface defaults.
 */
package hr.zalritro.arthur.harman.buffer;

import android.os.SystemClock;
import android.util.Log;

import app.navigation.NaviServiceListenerImpl;

import hr.zalritro.arthur.common.plugins.IPluginAudio;
import hr.zalritro.arthur.harman.HarmanDeviceInfo;
import hr.zalritro.arthur.harman.IHarmanLink;

class Audio implements IPluginAudio {

    private static final String TAG = "HarmanBAudio";

    private final IHarmanLink mLink;
    private final NaviServiceListenerImpl mTalteVioLstnr;

    private int mAudioType = IHarmanLink.AUDIO_AOAP;

    private int mLastFocus = -1;

    Audio(IHarmanLink aLink, NaviServiceListenerImpl talteVioLst) {
        mLink = aLink;
        mTalteVioLstnr = talteVioLst;

        // This runs after mLink is assigned because setAudioType reads the device info.
        setAudioType(IHarmanLink.AUDIO_AOAP);
    }


    /**
     * Sleep time in milliseconds, used for every version except SW_3_5.
     */
    private static final long LEVEL_A_SOUND_TOUT = 1000;

    private void abandonFocus_AOAP() {
        Log.d(TAG, "Abandon focus AOAP");
        // On release the wait comes before the off notification, while requestFocus_AOAP waits
        // after the on notification.
        if (mLink.deviceInfo().isLevelA()) {
            maybeInsertTimeout();
        }

        getNotifications().sendSoundNotification(false);
    }

    private Notifications getNotifications() {
        // The cast throws ClassCastException if the link returns some other notifications type.
        return (Notifications) mLink.notifications();
    }

    /**
     * Waits after a sound notification on level A devices;
     * software version 3500 needs a shorter wait.
     */
    private void maybeInsertTimeout() {
        int swVersion = mLink.deviceInfo().deviceSwVersion();
        // This blocks the calling thread: 250 ms for SW_3_5, otherwise 1000 ms.
        if (swVersion == HarmanDeviceInfo.SW_3_5) SystemClock.sleep(250);
        else SystemClock.sleep(LEVEL_A_SOUND_TOUT);
    }

    private int requestFocus_AOAP() {
        Log.d(TAG, "Request focus AOAP");
        getNotifications().sendSoundNotification(true);
        if (mLink.deviceInfo().isLevelA()) {
            maybeInsertTimeout();
        }

        // 1 marks AOAP focus, so isAudioCaptured stays false.
        return 1;
    }

    private void abandonFocus_raw() {
        getNotifications().sendSoundNotification(false);
    }

    private int requestFocus_raw() {
        getNotifications().sendSoundNotification(true);
        // 2 marks raw focus, the only value for which isAudioCaptured returns true.
        return 2;

    }

    @Override
    public void abandonFocus() {
        // Without held focus nothing is sent, so a second abandon sends no second off
        // notification.
        if (mLastFocus == -1) return;
        if (mAudioType == IHarmanLink.AUDIO_AOAP) abandonFocus_AOAP();
        else if (mAudioType == IHarmanLink.AUDIO_RAW_PCM) abandonFocus_raw();

        mLastFocus = -1;
    }

    @Override
    public boolean audioData(byte[] data, int offset, int length) {
        byte[] audioData;
        // With a non-zero offset the slice is copied so the listener gets an array that starts at
        // 0. For example, offset 4 and length 10 copies data[4..13]. With offset 0 the caller's
        // array is passed on as is, and only length marks where the data ends.
        if (offset != 0) {
            audioData = new byte[length];
            System.arraycopy(data, offset, audioData, 0, length);
        } else audioData = data;

        // Posted rather than called directly, so the listener runs later on the handler's thread.
        HarmanSendHandler.notif().post(() -> mTalteVioLstnr.updateAudioPrompt(length, audioData));

        return true;
    }

    @Override
    public int audioStream() {
        return IPluginAudio.super.audioStream();
    }

    public int audioVolume() {
        return IPluginAudio.super.audioVolume();
    }

    @Override
    public void audioFlush() {
        IPluginAudio.super.audioFlush();
    }

    @Override
    public int getVolume() {
        return IPluginAudio.super.getVolume();
    }

    @Override
    public boolean isAudioCaptured() {
        return mLastFocus == 2;
    }

    boolean isAudioStarted() {
        return mLastFocus != -1;
    }

    @Override
    public int requestFocus() {

        // Reset first, so an unknown audio type returns -1 and counts as no focus.
        mLastFocus = -1;
        Log.d(TAG, "requestFocus: started");
        if (mAudioType == IHarmanLink.AUDIO_AOAP) mLastFocus = requestFocus_AOAP();
        else if (mAudioType == IHarmanLink.AUDIO_RAW_PCM) mLastFocus = requestFocus_raw();

        return mLastFocus;
    }

    void setAudioType(int aType) {
        Log.d(TAG, "Set Audio Type: " + aType);

        // On level A devices aType is ignored.
        if (mLink.deviceInfo().isLevelA()) {
            Log.d(TAG, "LEVEL A audio Type is always AOAP");
            mAudioType = IHarmanLink.AUDIO_AOAP;
        } else this.mAudioType = aType;
    }

    @Override
    public void setVolume(int percentage) {
        IPluginAudio.super.setVolume(percentage);
    }

    @Override
    public int voiceDelay() {
        return IPluginAudio.super.voiceDelay();
    }

    @Override
    public boolean playTone(String toneName, byte[] toneData) {
        // Reports success without using the tone name or data.
        return true;
    }
}
