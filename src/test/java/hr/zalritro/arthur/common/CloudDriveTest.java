/*
 * Tests GoogleCloudDrive as the engine drives it, against a local DriveServer. The server's URL is
 * passed through the googleapis.url system property, which setUp sets and tearDown clears. A
 * Robolectric shadow reports Play services as present. Sign-in is answered by delivering a result
 * to the sign-in activity the drive starts. Outcomes reach the engine as setCloudStatus calls, and
 * the tests poll for each call's (status, key) pair with await.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import googleapis.DriveServer;
import hr.zalritro.arthur.services.google.GoogleCloudDrive;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Cloud backup as the engine runs it: Callback.createDriveClient, login, store, load, remove and
 * disconnect, against the local Drive stand-in; the sign-in screen's answer is the activity result
 * the run gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudDriveTest.PlayServicesPresent.class)
public class CloudDriveTest {
  /** The device has Play services, which Robolectric's device lacks. */
  @Implements(GoogleApiAvailability.class)
  public static class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      // Always SUCCESS, so code that checks for Play services takes the Play path.
      return ConnectionResult.SUCCESS;
    }
  }

  private DriveServer server;
  private Activity main;

  @Before
  public void setUp() throws Exception {
    ShadowNatives.reset();
    // Port 0 lets the OS pick a free port; url() then gives the address that was actually bound.
    server = DriveServer.start(0);
    System.setProperty("googleapis.url", server.url());
    main = StartTest.startApp(true);
  }

  @After
  public void tearDown() {
    System.clearProperty("googleapis.url");
    server.stop();
  }

  /** Drive jobs run on their own thread and report on the main one. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 rounds of 25 ms, about five seconds, idling the main looper each time so
    // posted reports are delivered. The test fails if the condition never holds.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private static List<ShadowNatives.Call> statuses() {
    return ShadowNatives.calls("setCloudStatus");
  }

  private static void assertStatus(int index, int status, String key) throws InterruptedException {
    // Waits until the status at that index exists, then checks its status and key.
    await(() -> statuses().size() > index);
    assertEquals(status, statuses().get(index).args[0]);
    assertEquals(key, statuses().get(index).args[1]);
  }

  /** The user's answer on the sign-in screen: an account with that server auth code, or none (null). */
  private void answerSignIn(GoogleCloudDrive drive, String code) throws Exception {
    // login(true) starts the sign-in activity for a result, and the shadow then delivers the
    // chosen answer to it.
    drive.login(true);
    Intent result = new Intent();
    if (code != null)
      result.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"1\",\"email\":\"a@example.com\","
          + "\"serverAuthCode\":\"" + code + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
          + "\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[\"https://www.googleapis.com/auth/drive.appdata\"]}"));
    ShadowActivity shadow = shadowOf(main);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
        code != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static GoogleCloudDrive createDrive() {
    return (GoogleCloudDrive) Callback.instance().createDriveClient();
  }

  private File file(String name, byte[] bytes) throws Exception {
    File f = new File(main.getFilesDir(), name);
    // With null bytes, only the path is returned and no file is written; it serves as the load
    // target.
    if (bytes != null) Files.write(f.toPath(), bytes);
    return f;
  }

  @Test
  public void signInReportsTheSignInScreensAnswer() throws Exception {
    GoogleCloudDrive drive = createDrive();

    answerSignIn(drive, null);
    // A canceled sign-in reports -1 with an empty key; a sign-in with a code then reports 0.
    assertStatus(0, -1, "");

    answerSignIn(drive, "code-1");
    assertStatus(1, 0, "");
  }

  @Test
  public void storeLoadAndRemoveGoThroughTheAppDataSpace() throws Exception {
    GoogleCloudDrive drive = createDrive();
    answerSignIn(drive, "code-1");
    // Includes zero, 0xff, CR and LF, so the content must round-trip as raw binary.
    byte[] first = {1, 2, 3, 0, (byte) 0xff, '\r', '\n'};
    byte[] second = "second".getBytes();
    File copy = file("copy.bin", null);

    drive.store("backup", file("a.bin", first).getPath());
    // load returns 5 at once. Its reported status, at index 1 after the sign-in, is also 5 with
    // the key.
    assertEquals(5, drive.load("backup", copy.getPath()));
    assertStatus(1, 5, "backup");
    assertArrayEquals(first, Files.readAllBytes(copy.toPath()));

    // A second store under the same key replaces the content, and the next load gets the new
    // bytes.
    drive.store("backup", file("a.bin", second).getPath());
    drive.load("backup", copy.getPath());
    assertStatus(2, 5, "backup");
    assertArrayEquals(second, Files.readAllBytes(copy.toPath()));

    drive.load("missing", copy.getPath());
    // A key that was never stored reports -5.
    assertStatus(3, -5, "missing");

    // an hour on, the first access token has run out
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    drive.load("backup", copy.getPath());
    assertStatus(4, 5, "backup");

    drive.remove("backup");
    await(() -> server.names("appDataFolder").size() == 1);
    // The remove adds no status: the count stays at five.
    assertEquals(5, statuses().size());
  }

  @Test
  public void disconnectStopsFileJobs() throws Exception {
    GoogleCloudDrive drive = createDrive();
    answerSignIn(drive, "code-1");
    File local = file("a.bin", new byte[] {7});

    drive.disconnect();
    drive.store("backup", local.getPath());

    // After disconnect, load returns 0, the store has uploaded nothing, and only the sign-in
    // status was ever reported.
    assertEquals(0, drive.load("backup", local.getPath()));
    assertTrue(server.names("appDataFolder").isEmpty());
    assertEquals(1, statuses().size());
  }
}
