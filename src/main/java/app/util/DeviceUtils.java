/*
 * Stateless Android helpers for several jobs: checking and requesting the draw-over-other-apps
 * permission, and joining H.264 codec-specific data from a MediaFormat. Others hex-format byte
 * arrays for logs, detect a locked or non-interactive screen, and append timestamped lines to a
 * log file. That file lives in the app's external files directory, found through the
 * TalteVioService instance's context.
 */
package app.util;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.taltevio.TalteVioService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Date;

public abstract class DeviceUtils {
    private static final String TAG = "a";

    public static boolean checkOverlayPermission(Context context) {

        Log.d(TAG, "canDrawOverlayViews: version: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "canDrawOverlayViews: calling new api ");
        boolean canDraw = Settings.canDrawOverlays(context);
        Log.d(TAG, "canDrawOverlayViews: canDraw: " + canDraw);
        // The result reflects the permission at call time. When it is missing, the settings screen
        // is opened but false is still returned, so callers must check again later.
        if (!canDraw) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "canDrawOverlayViews: Permission activity not found");
                Toast.makeText(context, "Please provide permission to draw over other apps", Toast.LENGTH_LONG).show();
            }
        }
        return canDraw;
    }

    /**
     * For AVC, csd-0 holds the SPS and csd-1 the PPS, and they are copied back to back. With a
     * 20-byte SPS and an 8-byte PPS, the result is 28 bytes, with the PPS starting at offset 20.
     * Null is returned if either key is absent or the copy fails.
     */
    private static byte[] getH264CodecSpecificData(MediaFormat format) {
        if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
            final ByteBuffer sps = format.getByteBuffer("csd-0");
            final int spsSize = sps.remaining();
            final ByteBuffer pps = format.getByteBuffer("csd-1");
            final int ppsSize = pps.remaining();
            byte[] csd = new byte[spsSize + ppsSize];
            try {
                sps.get(csd, 0, spsSize);
                pps.get(csd, spsSize, ppsSize);
                return csd;
            } catch (Exception e) {
                Log.w(TAG, "Error while copying H264 codec specific data: " + e);
                return null;
            }
        } else {
            Log.w(TAG, "H264 codec specific data not found");
            return null;
        }
    }

    /**
     * Null is returned for a null format, a format with no MIME type, or any MIME type other than
     * AVC.
     */
    public static byte[] getCodecSpecificData(MediaFormat format) {
        if (format == null) {
            return null;
        }
        final String mimeType = format.getString(MediaFormat.KEY_MIME);
        if (mimeType == null) {
            return null;
        }
        if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            return getH264CodecSpecificData(format);
        } else {
            Log.w(TAG, "Retrieving codec-specific data for " + mimeType + " is not supported");
            return null;
        }
    }

    public static String toHexString(byte[] buffer) {
        String bufferString = "";
        // Null input throws NullPointerException at buffer.length. Inputs of 2048 bytes or more
        // are replaced by a fixed message.
        if (buffer.length < 2048) {
            for (int i = 0; i < buffer.length; i++) {
                String s =
                        Integer.toString(buffer[i] & 0xFF, 16).toUpperCase();
                // Masking with 0xFF maps bytes to 0..255, so -1 becomes "FF". A one-digit result
                // is padded, so 10 gives "A" and then "0A".
                if (s.length() % 2 != 0) {
                    s = "0" + s;
                }
                bufferString += s + " ";
            }
        } else {
            bufferString = "Buffer too long to be printed!!";
        }
        return bufferString;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isKeyGuardRestricted = false;
        if (keyguardManager != null) {
            isKeyGuardRestricted = keyguardManager.inKeyguardRestrictedInputMode();
        }
        // The screen counts as locked if the keyguard restricts input, or else if the device is
        // not interactive. A missing KeyguardManager is treated as unrestricted, and a missing
        // PowerManager as screen on.
        if (!isKeyGuardRestricted) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = true;
            if (powerManager != null) {
                isScreenOn = powerManager.isInteractive();
            }
            if (!isScreenOn) {
                isKeyGuardRestricted = true;
            }
        }
        Log.e(TAG, "isScreenLocked: " + isKeyGuardRestricted);
        return isKeyGuardRestricted;
    }

    public static void writeToMirrorLogFile(String msg) {
        try {
            if (TalteVioService.getInstance().getContext() == null) {
                Log.d(TAG, "writeToMirrorLogFile: Failed due to null context");
                return;
            }
            // Any exception is caught and logged. This includes a null service instance or
            // getExternalFilesDir returning null when storage is unavailable, so logging failures
            // never reach the caller.
            String path =
                    TalteVioService.getInstance().getContext().getApplicationContext()
                            .getExternalFilesDir(null).getPath();
            File debugLogFile = new File(path + "/HtsSdkLog.txt");
            debugLogFile.createNewFile();
            // createNewFile does nothing if the file exists, and the FileWriter opens in append
            // mode, so entries accumulate across calls.
            Writer fw = new FileWriter(debugLogFile, true);
            BufferedWriter writer = new BufferedWriter(fw);
            // Each entry begins with a newline followed by Timestamp's default text form, then a
            // space and the message.
            String currTimeStamp = "\n" +
                    new Timestamp(new Date().getTime()) + " " + msg;
            writer.write(currTimeStamp);
            writer.close();
            fw.close();
        } catch (Exception e) {
            Log.d("failed to save file", e.toString());
        }
    }
}
