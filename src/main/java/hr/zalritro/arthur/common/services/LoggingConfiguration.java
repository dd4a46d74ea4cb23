/*
 * Handles logging-control intents on the IntentService worker thread: printing the current log
 * levels, taking a log snapshot, setting the logcat or native log levels, and erasing logs.
 * Intents without an action, or that arrive before the app is initialized, are ignored.
 */
package hr.zalritro.arthur.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;

public class LoggingConfiguration extends IntentService {
    public LoggingConfiguration() {
        super("LoggingConfiguration");
    }

    /**
     * Maps levels 0 to 4 to names for the printout, and any other value yields the unknown
     * placeholder.
     */
    private String levelName(int level) {
        switch (level) {
            case 0:
                return "NONE";
            case 1:
                return "ERROR";
            case 2:
                return "INFO";
            case 3:
                return "DEBUG";
            case 4:
                return "VERBOSE";
        }
        return "<<UNKNOWN>>";
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        if (!AppClass.getInstance().isInitialized())
            return;
        String action = intent.getAction();
        switch (action) {
            case "zalritroLog.PRINT":
                // When profile values are missing, syslog falls back to 0 and the file level to 1.
                int syslog = Natives.getProfileInt("trace", "syslog_level", 0);
                int fileLevel = Natives.getProfileInt("trace", "file_level", 1);
                String prefix = Natives.getProfileString("GPS", "Log", "");
                Log.e("zalritro", "LoggingConfiguration");
                Log.e("zalritro", " logcat: " + levelName(AppLog.getLogcatLevel()));
                Log.e("zalritro", " file level : " + levelName(fileLevel));
                Log.e("zalritro", " syslog_level : " + levelName(syslog));
                Log.e("zalritro", " gps log prefix : " + prefix);
                // falls through: printing the configuration also makes a snapshot
            case "zalritroLog.SNAPSHOT":
                // erase_logs defaults to false, so a snapshot keeps the existing logs unless the
                // caller asks otherwise; a null file from makeSnapshot is printed as FAILED.
                boolean clear = intent.getBooleanExtra("erase_logs", false);
                String file = AppLog.makeSnapshot(Natives.getProfileString("GPS", "Log", ""), clear);
                Log.e("zalritro", "Make snapshot : " + (file != null ? file : "FAILED"));
                break;
            case "zalritroLog.LOGCAT":
                AppLog.setLogcatLevel(intent.getIntExtra("level", 1));
                break;
            case "zalritroLog.NATIVE":
                // Missing extras default to file 1, syslog 0 and tmc 1. The third level is always
                // passed as 0, and gps_prefix may be null here.
                AppLog.setNativeLevels(
                        intent.getIntExtra("file", 1),
                        intent.getIntExtra("syslog", 0),
                        0,
                        intent.getIntExtra("tmc", 1),
                        intent.getStringExtra("gps_prefix")
                );
                break;
            case "zalritroLog.ERASE_LOGS":
                String gpsPrefix = intent.getStringExtra("gps_prefix");
                // Both log groups are erased by default, and a missing gps_prefix becomes an empty
                // string.
                AppLog.eraseLogs(
                    intent.getBooleanExtra("trace", true),
                    intent.getBooleanExtra("tmc", true),
                    gpsPrefix != null ? gpsPrefix : ""
                );
                break;
        }
    }

}
