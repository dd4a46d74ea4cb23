package app.model;

/**
 * Encoder settings the head unit sends with Req_Mirroring (ConnectionServer fills them,
 * MirroringController reads them). Unset values stay -1, the key frame interval -9.
 */
public class EncodeSettings {
    private int bitrate = -1;
    private int fps = -1;
    private int iFrameInterval = -9;
    private boolean enableProfile;
    private boolean enableLevel;
    private int profile = -1;
    private int level = -1;
    /** The unit's multi-profile flag: it then reads the stream as separated packets (0x0A, length). */
    private boolean multiProfile;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public void setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public boolean isEnableProfile() {
        return enableProfile;
    }

    public void setEnableProfile(boolean enableProfile) {
        this.enableProfile = enableProfile;
    }

    public boolean isEnableLevel() {
        return enableLevel;
    }

    public void setEnableLevel(boolean enableLevel) {
        this.enableLevel = enableLevel;
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMultiProfile(boolean multiProfile) {
        this.multiProfile = multiProfile;
    }

    public boolean isUseSeparator() {
        return multiProfile;
    }
}
