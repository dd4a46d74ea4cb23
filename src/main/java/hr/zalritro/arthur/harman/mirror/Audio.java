package hr.zalritro.arthur.harman.mirror;

import android.os.SystemClock;
import android.util.Log;

import app.navigation.NaviServiceListenerImpl;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPluginAudio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Audio management for Sconnect and TalteVio
 */
class Audio implements IPluginAudio {
    private static final String TAG = "HarmanMAudio";

    private final NaviServiceListenerImpl mTalteVioLstnr;  /** SCONNECT channel object */

    private int mSconnectType = 0;  /** Current SConnect audio format */
    private int mLastFocus = -1;  /** Current audio focus state (-1 - none, 2 - captured) */
    private int mSconnectBufferSize = 0;  /** SConnect audio buffer size */
    private ByteArrayOutputStream mAudioOutput;   /** Continuous SConnect Audio buffer */
    private int mDebugId;

    /**
     * Constructor
     *
     * @param taltevio SCONNECT channel object
     */
    Audio(NaviServiceListenerImpl taltevio) {
        mTalteVioLstnr = taltevio;
    }

    /**
     * Internal resampling reset
     */
    private void resetResampling() {
        // Restores the 16-bit, 16000 Hz, mono format. Types 0 and 16 use the same rate.
        Natives.setResamplingFormat(16, 16000, 1);
    }

    /**
     * Release audio focus
     */
    @Override
    public void abandonFocus() {
        Log.d(TAG, "STOP sequence: " + mDebugId);
        // Audio that was buffered but not yet posted is dropped here, not flushed. Types 0 and -1
        // have no stream.
        if (mAudioOutput != null)
            mAudioOutput.reset();
        mTalteVioLstnr.releaseHeadUnitAudio();
        mLastFocus = -1;
    }

    /**
     * Send audio packet to Harman device
     *
     * @param data audio packet data
     * @param offset audio packet offset
     * @param len audio packet length
     * @return true - ok
     */
    @Override
    public boolean audioData(byte[] data, int offset, int len) {
        // Transform the byte[] beginning from offset to a new byte[] starting with 0-index.
        if (offset != 0 || data.length != len) {
            // Copies unless the data is the whole array. The copy then holds exactly len bytes,
            // starting at index 0.
            data = Arrays.copyOfRange(data, offset, len+offset);
        }

        // A negative buffer size marks the first packet of a sentence: it is sent with the full size,
        // later packets use half of it, rounded to an even number of bytes
        int bufferSize = mSconnectBufferSize;
        if (bufferSize < 0) {
            // For example, type 1 stores -16000, so the first packet needs 16000 bytes and later
            // ones 8000. Type 2 stores -22050, so the first needs 22050 and later ones ((22050 >>
            // 1) + 1) & ~1 = 11026.
            mSconnectBufferSize = ((-bufferSize >> 1) + 1) & ~1;
            bufferSize = -bufferSize;
        }

        // mAudioOutput exists only after setSconnectType was called with a type above 0.
        mAudioOutput.write(data, 0, data.length);
        if (mAudioOutput.size() < bufferSize)
            return true; // not enough data

        byte[] buffered;  // temporary array that holds all the audio packet's data
        buffered = mAudioOutput.toByteArray();
        mAudioOutput.reset();

        // The whole array is passed with bufferSize as the size. Bytes past bufferSize are written
        // back into the stream below and lead the next packet.
        mTalteVioLstnr.postAudioNotification(
            mSconnectType, -1,
            bufferSize, buffered
        );

        // Update the mAudioOutput stream with the new data that wasn't passed on to the postAudio
        mAudioOutput.write(buffered, bufferSize, buffered.length - bufferSize);

        // Every posted packet blocks the caller for 500 ms. Calls that only buffer return at once.
        SystemClock.sleep(500);
        return true;
    }

    /**
     * Send all the data, even if we wrote less than mSconnectBufferSize
     */
    @Override
    public void audioFlush() {
        Log.d(TAG, "FLUSH sequence: " + mDebugId);
        // Sends whatever is left, however short. An empty stream posts nothing.
        if (mAudioOutput.size() > 0) {
            byte[] rest = mAudioOutput.toByteArray();
            mAudioOutput.reset();
            mTalteVioLstnr.postAudioNotification(
                mSconnectType, -1,
                rest.length, rest
            );
        }
    }

    @Override
    public int audioStream() { return IPluginAudio.super.audioStream(); }

    public int audioVolume() { return IPluginAudio.super.audioVolume(); }

    @Override
    public int getVolume() { return IPluginAudio.super.getVolume(); }

    @Override
    public boolean isAudioCaptured() { return mLastFocus == 2; }

    /**
     * Request audio focus depending on sconnect type
     *
     * @return 2 if audio is captured, 1 if audio is not sent to SConnect, -1 on failure
     */
    @Override
    public int requestFocus() {
        // Only -1 starts a sentence. While captured, every request returns -1 until abandonFocus
        // sets it back to -1.
        switch (mLastFocus) {
            case -1:
                mTalteVioLstnr.requestHeadUnitAudio();
                Log.d(TAG, "START sentence: " + ++mDebugId);
                if (mAudioOutput != null)
                    mAudioOutput.reset();
                switch (mSconnectType) {
                    // These types still call requestHeadUnitAudio and bump mDebugId. They leave mLastFocus
                    // at -1, so the next request starts again.
                    case -1:
                    case 0:
                        return 1;

                    case 1:
                    case 2:
                    case 3:
                    case 16: {
                            // Two bytes per 16-bit mono sample makes this one second of audio. For
                            // example, type 3 gives 2 * 22050 = 44100 bytes.
                            int bufferSize = 2 * mSampleRates.get(mSconnectType);
                            mSconnectBufferSize = -bufferSize; // negative marks the start of a sentence (see audioData)
                            mLastFocus = 2;
                            return 2;
                        }
                    default:
                        mLastFocus = -1;
                        return -1;
                }
            default:
                Log.w(TAG, "requestFocus - sentence " + mDebugId + " already playing - have to wait for finish");
                return -1;
        }
    }

    // Possible sample rates. Default is 16000 if mSconnectType is not already recognized
    private final Hashtable<Integer, Integer> mSampleRates = new Hashtable<Integer, Integer>() {
        {
            put(0, 16000);
            put(1, 8000);
            put(2, 11025);
            put(3, 22050);
            put(16, 16000);
        }
    };

    void setSconnectType(int sconnectType) {
        this.mSconnectType = sconnectType;

        // If the key doesn't exist initialize it to 16000
        if (!mSampleRates.containsKey(sconnectType)) {
            // Unknown types get a 16000 entry so the lookups below never return null. requestFocus
            // still rejects these types with -1.
            mSampleRates.put(mSconnectType, 16000);
        }

        // If the sconnect type is higher than 0 and the audioOutput stream is not open create a new one
        if (mSconnectType > 0 && mAudioOutput == null) {
            mAudioOutput = new ByteArrayOutputStream();
        }

        // Update the sample rate for the native internal resampler
        Natives.setResamplingFormat(
            16,
            mSampleRates.get(mSconnectType), 1
        );

        Log.d(TAG, "Set SCONNECT Audio Format: type: " + mSconnectType +
                " rate : " +
                String.valueOf(mSampleRates.get(this.mSconnectType)));

    }

    @Override
    public void setVolume(int v) {
        IPluginAudio.super.setVolume(v);
    }

    void stop() {
        resetResampling();
    }

    @Override
    public int voiceDelay() {
        return IPluginAudio.super.voiceDelay();
    }

    @Override
    public boolean playTone(String name, byte[] content) {
        return true;
    }
}
