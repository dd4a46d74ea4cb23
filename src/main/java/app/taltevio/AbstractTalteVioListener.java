package app.taltevio;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class AbstractTalteVioListener implements TalteVioCallback {
    /**
     * Static, so one counter is shared by all listeners and threads; nextSequence is synchronized.
     */
    private static int counter = 0;

    public static synchronized int nextSequence() {
        ++counter;
        // After Integer.MAX_VALUE the counter wraps to 1, so returned values stay positive and 0
        // is never returned.
        if (counter < 0) {
            counter = 1;
        }

        return counter;
    }

    private String logTag = "CTaltevioListener";
    /*
     * Audio transfer state with the head unit: 1 is idle, 2 means audio has
     * been requested. A new request is only sent while idle, and audio
     * notifications may only be posted after a request.
     */
    private int audioState = 1;
    private Connection connection = null;

    @Override
    public void onConnected(Connection connObj) {
        Log.d(logTag, "I am connected in taltevio, number of std channels " +
                connObj.stdChannel + " number of bulk channels " +
                connObj.bulkChannel);
        this.connection = connObj;
    }

    @Override
    public void onDisconnected() {
        Log.d(logTag, "I am Disconnected in taltevio ");
        // Clearing both fields means that after a reconnect, audio has to be requested again
        // before any notification is posted.
        connection = null;
        Log.d(logTag, "resetting audio transfer state to IDLE");
        audioState = 1; // set state back to IDLE.
    }

    public byte[] allocateBuffer(int size) {
        return new byte[size];
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Drops the 16-byte header. Exactly 16 bytes gives an empty array. Shorter or null input gives
     * a 1-byte array instead of throwing.
     */
    public byte[] stripHeader(byte[] data) {
        try {
            byte[] strip = new byte[data.length - HEADER_SIZE];
            System.arraycopy(data, HEADER_SIZE, strip, 0, data.length - HEADER_SIZE);
            return strip;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[1];
        }
    }

    /**
     * The header holds big-endian ints: packet size at offset 0, packet type at 4, opcode at 8
     * and checksum at 12. Each reader returns 0 if the array is too short.
     */
    public int readOpcode(byte[] data) {
        int opcode = 0;
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            opcode = bb.getInt(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opcode;
    }

    public int readPacketSize(byte[] data) {
        int size = 0;
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            size = bb.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public int readPacketType(byte[] data) {
        int type = 0;
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            type = bb.getInt(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    public int readChecksum(byte[] data) {
        int checksum = 0;
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            checksum = bb.getInt(12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checksum;
    }

    /**
     * Sends an audio notification to the head unit.
     *
     * @return 0 on success, -1 if the write failed or was short, -2 if audio
     * was not requested first, -3 on invalid input.
     */
    public int postAudioNotification(int dataFormat, int frameNumber, int dataLen, byte[] data) {
        // The state is checked first, so -2 takes priority over any input error.
        if (audioState != 2) {
            Log.w(logTag, "ERROR: Request HU audio before posting audio notification");
            return -2;
        }
        if (data == null) {
            Log.w(logTag, "postAudioNotification: data cannot be null");
            return -3;
        } else if (data.length < dataLen) {
            Log.w(logTag, "postAudioNotification: data content is less than dataLength");
            return -3;
        }
        // 204800 is 200 * 1024. The length field may not be zero or negative.
        if (data.length > 204800 || // at most 200 KB
                data.length == 0 || dataLen > 204800 || dataLen <= 0) {
            Log.w(logTag, "postAudioNotification: invalid data length");
            return -3;
        }
        // State 0 of the service is rejected. When there is no service instance, this check is
        // skipped.
        if (TalteVioService.getInstance() != null && TalteVioService.getInstance().getState() == 0) {
            Log.w(logTag, "postAudioNotification: Improper usage of API");
            return -3;
        }
        if (dataFormat == 0) {
            Log.w(logTag, "postAudioNotification: invalid data format");
            return -3;
        }
        // Layout is 1 type byte 0x0D, a 4-byte frame number, a 4-byte length and then the payload.
        // For example, a dataLen of 1000 gives 1009 bytes.
        int totalAudioLength = 9 + dataLen;
        byte[] audioMsg = allocateBuffer(totalAudioLength);
        ByteBuffer wrapper = ByteBuffer.wrap(audioMsg);
        wrapper.put((byte) 0x0D);
        wrapper.putInt(frameNumber);
        wrapper.putInt(dataLen); // data length
        // Longer data is cut to dataLen. Putting all of it would overflow the buffer, which is
        // sized from dataLen.
        if (data.length > dataLen) {
            Log.d(logTag, "postAudioNotification: trimming data...");
            wrapper.put(Arrays.copyOfRange(data, 0, dataLen));
        } else {
            wrapper.put(data);
        }
        // now send the message
        int length = connection.writeStd(audioMsg, totalAudioLength);
        if (length > 0) {
            Log.d(logTag, "postAudioNotification: message sent. length: " + length);
        } else {
            Log.d(logTag, "postAudioNotification: write failed");
            return -1;
        }
        if (length < totalAudioLength) {
            return -1;
        }
        return 0;
    }

    /**
     * Generic method to write header
     */
    public int writeHeader(byte[] hdr, int packetSize, int packetType, int opcode,
                           int checksum) {
        try {
            ByteBuffer bb = ByteBuffer.wrap(hdr);
            Log.d(logTag, "putHdrInfo packetsize " + packetSize);
            bb.putInt(packetSize); // bytes 0-3
            bb.putInt(packetType); // bytes 4-7
            bb.putInt(opcode); // bytes 8-11
            bb.putInt(checksum); // bytes 12-15
            bb.array();
            Log.d(logTag, "header size " + bb.getInt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HEADER_SIZE;
    }

    /* Release audio from headunit with 1 byte message */
    public void releaseHeadUnitAudio() {
        if (connection != null) {
            if (1 == connection.getMode()) {
                byte[] rel = new byte[1];
                rel[0] = 11;
                try {
                    Thread.sleep(500, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int sent = connection.writeStd(rel, 1);
                if (sent > 0) {
                    Log.d(logTag, "releaseHeadUnitAudio: message sent.");
                    audioState = 1; // set state back to IDLE.
                } else {
                    Log.d(logTag, "releaseHeadUnitAudio: write failed");
                }
            }
        }
    }

    /*
     * Actual call to request HU audio, if it's not requested already else
     * ignore. Audio state is checked before sending request
     */
    public void requestHeadUnitAudio() {
        if (audioState != 1) {
            Log.e(logTag, "requestHeadUnitAudio(): already granted. Ignoring this request");
            return;
        }
        if (connection != null) {
            if (1 == connection.getMode()) {
                byte[] req = new byte[1];
                req[0] = 10;
                Log.d(logTag, "requestHeadUnitAudio(): calling m_connObj.write()");
                int sent = connection.writeStd(req, 1);
                if (sent > 0) {
                    Log.d(logTag, "requestHeadUnitAudio: message sent.");
                    audioState = 2; // audio requested
                } else {
                    Log.d(logTag, "requestHeadUnitAudio: write failed");
                }
                try {
                    Thread.sleep(500, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(logTag, "requestHeadUnitAudio(): mode == " + connection.getMode());
            }
        } else {
            Log.d(logTag, "requestHeadUnitAudio(): m_connObj is nullI");
        }
    }
}
