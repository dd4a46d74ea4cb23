/*
 * Static helper that gzip-compresses a string into an in-memory byte array; the abstract class
 * holds only this helper and a private NullCompressor instance.
 */
package quavarel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/*
Gzip-compresses UTF-8 text; returns null on I/O failure.
*/
public abstract class GzipCompressor implements Compressor {
    private static final Compressor compressor = new NullCompressor();

    public static byte[] compressToGzip(String data) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the gzip stream through try-with-resources writes the gzip trailer, so
            // toByteArray must come after the block; a null data throws NullPointerException,
            // which is not caught.
            try (OutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
