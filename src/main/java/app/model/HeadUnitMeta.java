package app.model;

/**
 * What the head unit tells of its screen and sound when it asks for mirroring: size and density
 * (null while unknown), audio format and packet type.
 */
public class HeadUnitMeta {
    private Integer width;
    private Integer height;
    private Integer dpi;
    private String audioFormat;
    private int packetType = -1;
    private int fps;

    public HeadUnitMeta() {
    }

    public HeadUnitMeta(int width, int height, int dpi, String audioFormat, int packetType) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.audioFormat = audioFormat;
        this.packetType = packetType;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getDpi() {
        return dpi;
    }

    public String getAudioFormat() {
        return audioFormat;
    }

    /** The frame rate mirroring runs at; 0 until it starts. */
    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    /** The unit's audio format as its number (1: 8000 Hz, 2: 11025, 3: 22050, 16: 16000), -1 if none. */
    public int getSconnectType() {
        try {
            return Integer.parseInt(audioFormat.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
