package quavarel;

/**
 * Two small ints packed into one value.
 */
public abstract class IntPair {
    /**
     * high in the upper 16 bits, low in the lower 16. Example: merge(2, 6) = 0x20006.
     */
    public static int merge(int high, int low) {
        return (high << 16) | (low & 0xFFFF);
    }
}
