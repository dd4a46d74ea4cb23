package hr.zalritro.arthur.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's logger. Messages go to logcat up to the logcat level (0 none, 1 error, 2 info,
 * 3 debug, 4 verbose); the engine's own log files are kept in the log folder.
 */
public final class AppLog {
    private static final String TAG = "zalritro";
    private static int logcatLevel = 2;

    private AppLog() {
    }

    private static String tag(Object src) {
        return src == null ? TAG : TAG + "." + src.getClass().getSimpleName();
    }

    public static String format(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    public static int getLogcatLevel() {
        return logcatLevel;
    }

    public static void setLogcatLevel(int level) {
        logcatLevel = level;
    }

    public static void error(Object src, String msg, Throwable e) {
        if (logcatLevel >= 1) Log.e(tag(src), msg, e);
    }

    public static void error(Object src, String msg) {
        error(src, msg, null);
    }

    public static void error(String msg, Throwable e) {
        error(null, msg, e);
    }

    public static void error(String msg) {
        error(null, msg, null);
    }

    public static void warn(Object src, String msg, Throwable e) {
        if (logcatLevel >= 2) Log.w(tag(src), msg, e);
    }

    public static void warn(Object src, String msg) {
        warn(src, msg, null);
    }

    public static void warn(String msg, Throwable e) {
        warn(null, msg, e);
    }

    public static void warn(String msg) {
        warn(null, msg, null);
    }

    public static void warning(Object src, String msg) {
        warn(src, msg, null);
    }

    public static void info(Object src, String msg, Throwable e) {
        if (logcatLevel >= 2) Log.i(tag(src), msg, e);
    }

    public static void info(Object src, String msg) {
        info(src, msg, null);
    }

    public static void info(String msg) {
        info(null, msg, null);
    }

    public static void debug(Object src, String msg, Throwable e) {
        if (logcatLevel >= 3) Log.d(tag(src), msg, e);
    }

    public static void debug(Object src, String msg) {
        debug(src, msg, null);
    }

    public static void debug(String msg) {
        debug(null, msg, null);
    }

    public static void d(String msg) {
        debug(null, msg, null);
    }

    public static void log(Object src, String msg) {
        debug(src, msg, null);
    }

    public static void log(String msg) {
        debug(null, msg, null);
    }

    public static void verbose(Object src, String msg) {
        if (logcatLevel >= 4) Log.v(tag(src), msg);
    }

    public static void trace(String msg) {
        verbose(null, msg);
    }

    /** The folder of the engine's log files. */
    public static File logDir() {
        return new File(AppClass.getContext().getFilesDir(), "logs");
    }

    /**
     * Sets the engine's log levels in its profile, where LoggingConfiguration reads them back; a
     * null gpsPrefix leaves the GPS log prefix as it is.
     */
    public static void setNativeLevels(int fileLevel, int syslogLevel, int traceLevel, int tmcLevel, String gpsPrefix) {
        Natives.setProfileInt("trace", "file_level", fileLevel);
        Natives.setProfileInt("trace", "syslog_level", syslogLevel);
        Natives.setProfileInt("trace", "trace_level", traceLevel);
        Natives.setProfileInt("trace", "tmc_level", tmcLevel);
        if (gpsPrefix != null)
            Natives.setProfileString("GPS", "Log", gpsPrefix);
    }

    private static boolean isGpsLog(String name, String gpsPrefix) {
        return !gpsPrefix.isEmpty() && name.startsWith(gpsPrefix);
    }

    /**
     * Deletes the trace logs (*.log), the TMC logs (tmc*) and the GPS logs (named from gpsPrefix)
     * that are asked for. Snapshots stay.
     */
    public static void eraseLogs(boolean trace, boolean tmc, String gpsPrefix) {
        File[] files = logDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith("snapshot")) continue;
            if ((tmc && name.startsWith("tmc")) || isGpsLog(name, gpsPrefix)
                    || (trace && name.endsWith(".log") && !name.startsWith("tmc")))
                f.delete();
        }
    }

    /**
     * Zips every log file into snapshot-<time>.zip in the log folder and returns its path, or null
     * when there is nothing to zip or writing fails. clear erases the logs once zipped.
     */
    public static String makeSnapshot(String gpsPrefix, boolean clear) {
        File[] files = logDir().listFiles();
        if (files == null || files.length == 0) return null;
        File snapshot = new File(logDir(), "snapshot-" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(snapshot))) {
            byte[] buffer = new byte[8192];
            for (File f : files) {
                if (f.getName().startsWith("snapshot") || !f.isFile()) continue;
                zip.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buffer)) > 0; )
                        zip.write(buffer, 0, n);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            error("makeSnapshot", e);
            snapshot.delete();
            return null;
        }
        if (clear)
            eraseLogs(true, true, gpsPrefix);
        return snapshot.getPath();
    }
}
