package media;

import android.util.Base64;

/**
 * Base64 in the standard alphabet on one line, as android.util.Base64 with NO_WRAP.
 */
public class Base64Codec {

    public static String encode(byte[] data) {
        return encode(data, true);
    }

    /** doPadding false leaves out the trailing '=' characters. */
    public static String encode(byte[] data, boolean doPadding) {
        return Base64.encodeToString(data, Base64.NO_WRAP | (doPadding ? 0 : Base64.NO_PADDING));
    }

    public static byte[] decode(String data) throws CodecException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CodecException("bad Base64 input", e);
        }
    }
}
