package navtypes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One element of the maneuver list. On the wire: icon (int, the type's ordinal), distance (int),
 * roundabout exit (short), then the current and the next street as NUL-terminated UTF-8.
 */
public class Maneuver {
    private final ManeuverType icon;
    private final int distance;
    private final short exit;
    private final String currentStreet;
    private final String nextStreet;

    public Maneuver(ManeuverType icon, int distance, short exit, String currentStreet, String nextStreet) {
        this.icon = icon;
        this.distance = distance;
        this.exit = exit;
        this.currentStreet = currentStreet;
        this.nextStreet = nextStreet;
    }

    public ManeuverType getIcon() {
        return icon;
    }

    public int getDistance() {
        return distance;
    }

    public String getCurrentStreet() {
        return currentStreet;
    }

    public String getNextStreet() {
        return nextStreet;
    }

    public int getDataSize() {
        return 10 + currentStreet.getBytes(StandardCharsets.UTF_8).length + 1
                + nextStreet.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    /** Writes the element at the start of out, which holds at least getDataSize() bytes. */
    public void serialize(byte[] out) {
        ByteBuffer b = ByteBuffer.wrap(out);
        b.putInt(icon.ordinal());
        b.putInt(distance);
        b.putShort(exit);
        b.put(currentStreet.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        b.put(nextStreet.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
    }
}
