package hr.zalritro.arthur.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.AppLog;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ShadowNatives;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log control through LoggingConfiguration's actions. */
@RunWith(RobolectricTestRunner.class)
public class LoggingConfigurationTest {
  @Test
  public void actionsSetLevelsSnapshotAndErase() throws Exception {
    ShadowNatives.reset();
    File logs = AppLog.logDir();
    logs.mkdirs();
    // These two files are the only logs here, so the snapshot count of three and the erase check
    // below depend on them.
    Files.writeString(new File(logs, "trace.log").toPath(), "trace");
    Files.writeString(new File(logs, "tmc.log").toPath(), "tmc");
    LoggingConfiguration service = Robolectric.setupService(LoggingConfiguration.class);
    // The level starts at 2, so an ignored LOGCAT request is visible as an unchanged 2 rather than
    // as a default.
    AppLog.setLogcatLevel(2);

    service.onHandleIntent(new Intent("zalritroLog.LOGCAT").putExtra("level", 4));
    assertEquals("ignored before the engine starts", 2, AppLog.getLogcatLevel());

    AppClass.getInstance().initialize();
    service.onHandleIntent(new Intent("zalritroLog.LOGCAT").putExtra("level", 4));
    assertEquals(4, AppLog.getLogcatLevel());

    // The "file" extra ends up as the trace section's file_level and gps_prefix as the GPS
    // section's Log string, both read back through Natives.
    service.onHandleIntent(new Intent("zalritroLog.NATIVE").putExtra("file", 3).putExtra("gps_prefix", "gps"));
    assertEquals(3, Natives.getProfileInt("trace", "file_level", 0));
    assertEquals("gps", Natives.getProfileString("GPS", "Log", ""));

    service.onHandleIntent(new Intent("zalritroLog.SNAPSHOT"));
    assertEquals("two logs and their snapshot", 3, logs.list().length);

    // Passing tmc=false keeps tmc.log while trace.log is removed.
    service.onHandleIntent(new Intent("zalritroLog.ERASE_LOGS").putExtra("tmc", false));
    assertTrue(new File(logs, "tmc.log").exists());
    assertFalse(new File(logs, "trace.log").exists());
  }
}
