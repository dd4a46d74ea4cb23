package quavarel;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public abstract class NotificationMasks {

    /**
     * Filled once in the static block. Hashtable iteration order is unspecified, so the order of
     * names in maskToNames output is not fixed.
     */
    private static final Hashtable<String, Integer> modes = new Hashtable<>();

    /**
     * Example: clusterMask(1) = 32 << 16 = 0x200000 and clusterMask(7) = 38 << 16 = 0x260000.
     * These sit above the alias values 1..14 in the same byte. clusterId + 31 must stay within 255
     * to fit in the 0xFF0000 byte.
     */
    public static int clusterMask(int clusterId) {
        return (clusterId + 31) << 16;
    }

    static {
        // 31 = 1+2+4+8+16, so "main" shares bits with every low mode up to native_kbd. 15 differs
        // only by leaving out 16.
        modes.put("main", 31); // 0x1F
        modes.put("main_with_soft_keyboard", 15); // 0x0F
        modes.put("imap", 4);
        modes.put("keyboard_navigation", 32); // 0x20
        modes.put("keys", 2); // 0x02
        modes.put("touches", 1); // 0x01
        modes.put("debugging", 64); // 0x40
        modes.put("debugging_counter", 128); // 0x80
        modes.put("dock", 8); // 0x08

        // OEM Aliases (Value: mask shifted left by 16)
        modes.put("bosch", 1 << 16);
        modes.put("bosch2w", 9 << 16);
        modes.put("car_portrait", 11 << 16);
        modes.put("carplay", 10 << 16);
        modes.put("carplay_dashboard", 12 << 16);
        modes.put("giulia_simple", 8 << 16);
        modes.put("harman", 4 << 16);
        modes.put("harman_osprey", 7 << 16);
        modes.put("mclaren_p22", 13 << 16);
        modes.put("mclaren_p23", 14 << 16);
        modes.put("mirrorlink", 3 << 16);
        // Unshifted, so this is matched by the low-bit test, not by the 0xFF0000 comparison.
        modes.put("native_kbd", 16);
        modes.put("pioneer", 5 << 16);
        modes.put("sconnect", 6 << 16);
        modes.put("weblink", 2 << 16);

        // Cluster modes: (id + 31) << 16.
        modes.put("cluster_1", clusterMask(1));
        modes.put("cluster_2", clusterMask(2));
        modes.put("cluster_3", clusterMask(3));
        modes.put("cluster_4", clusterMask(4));
        modes.put("cluster_5", clusterMask(5));
        modes.put("cluster_6", clusterMask(6));
        modes.put("cluster_7", clusterMask(7));
    }

    // Returns a comma-separated list of all names whose 0xFF0000 bits equal
    // those of 'mask', or whose remaining bits share any bit with 'mask'.
    public static String maskToNames(int mask) {
        // Example: 0x0A0003 matches carplay through its upper byte. Its low bits 3 match touches,
        // keys, main and main_with_soft_keyboard.
        int modeAlign = mask & 0xFF0000;

        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, Integer>> entrySet = modes.entrySet();
        for (Map.Entry<String, Integer> e : entrySet) {
            if (modeAlign == e.getValue().intValue()) {
                sb.append(e.getKey());
                sb.append(",");
            } else if (((e.getValue().intValue() & mask) & (~0xFF0000)) != 0) {
                sb.append(e.getKey());
                sb.append(",");
            }
        }

        // A non-empty result ends with a trailing comma. The result is the empty string when
        // nothing matches.
        return sb.toString();
    }

    // True when the 0xFF0000 bits are empty or select mclaren_p22,
    // mclaren_p23 or mirrorlink.
    public static boolean isSupportedMask(long mask) {
        // Bits above 0xFF0000 are ignored. Example: 0x0D0001 is supported, 0x0A0000 is not.
        long featureBits = mask & 0xFF0000;
        return featureBits == 0
            || featureBits == 13 << 16  // mclaren_p22
            || featureBits == 14 << 16  // mclaren_p23
            || featureBits == 3 << 16;  // mirrorlink
    }
}
