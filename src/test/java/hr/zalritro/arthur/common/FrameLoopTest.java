/*
 * Drives the main looper's clock to check how often the frame loop calls into the native layer and
 * what it does with the engine's results. Call counts and arguments are read back from
 * ShadowNatives, which setUp resets before starting App. Later checks cover engine events that run
 * on the main thread: keep-screen-on, permission requests and activities launched for a result.
 * The tests advance time explicitly, so nothing runs until idle() is called.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import hr.zalritro.arthur.common.utils.EventBus;
import hr.zalritro.arthur.common.utils.PermissionHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The frame loop and the app events from the engine. */
@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {
  private App app;

  @Before
  public void setUp() {
    ShadowNatives.reset();
    // StartTest.startApp(true) returns the started activity, which is cast to App so the tests can
    // check isFinishing().
    app = (App) StartTest.startApp(true);
  }

  private static void idle(long ms) {
    // Advances the paused main looper by ms milliseconds and runs every task that falls due in
    // that span, including the frame callbacks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void ticksOnceASecondWithoutListenersAndEveryFrameWithOne() {
    int before = ShadowNatives.frames;
    idle(3000);
    int background = ShadowNatives.frames - before;
    // With no frame listener the loop drops to a slow tick, so 3000 ms should give 3 frames; the 2
    // to 4 range allows for where the first tick falls.
    assertTrue("about one tick a second: " + background, background >= 2 && background <= 4);

    List<Integer> ticks = new ArrayList<>();
    FrameScheduler.FrameListener listener = () -> ticks.add(1);
    FrameScheduler.getInstance().addFrameListener(listener);
    idle(1000);
    // A registered listener switches the loop to every display frame; at roughly 60 per second,
    // more than 30 in 1000 ms rules out the slow tick.
    assertTrue("a tick a frame: " + ticks.size(), ticks.size() > 30);
    assertTrue(FrameScheduler.getInstance().isHoldingWakeLock());

    // A queued request is handed to the engine on the next frame, and processRequest receives the
    // URL as its first argument.
    FrameScheduler.enqueueRequest(0, "api://request", "{\"request_id\":5,\"function\":\"f\",\"params\":{}}");
    idle(100);
    ShadowNatives.Call request = ShadowNatives.last("processRequest");
    assertEquals("api://request", request.args[0]);
    // Removing the listener stops the per-frame ticking so the loop does not run fast into the
    // next test.
    FrameScheduler.getInstance().removeFrameListener(listener);
  }

  @Test
  public void engineResultsEndTheLoop() {
    FrameScheduler.getInstance().addFrameListener(() -> { });
    // The listener keeps the loop running every frame, so within 100 ms processInputs returns 3 at
    // least once.
    ShadowNatives.processInputsResult = 3;
    idle(100);
    assertTrue("3 finishes App", app.isFinishing());
    assertTrue(AppClass.getInstance().isInitialized());

    ShadowNatives.processInputsResult = -2;
    // Once App is finishing the loop has stopped, so a frame is scheduled by hand for the -2
    // result to be seen at all; this half depends on the first.
    FrameScheduler.getInstance().scheduleNextFrame(0);
    idle(100);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // A -2 result sets an alarm to relaunch the app, tears down the application state and calls
    // exit in the native layer.
    assertNotNull("-2 schedules a restart", shadowOf(alarms).getNextScheduledAlarm());
    assertFalse("and shuts down", AppClass.getInstance().isInitialized());
    assertNotNull(ShadowNatives.last("exit"));
  }

  @Test
  public void appEventsFromTheEngine() {
    // ShadowNatives keeps the wrapper object the app registered, which is the Callback the engine
    // calls into.
    Callback callback = (Callback) ShadowNatives.wrapper;
    callback.wakeUp();
    // wakeUp and gotoSleep post their window changes to the main thread, so the looper must run
    // before the flag is checked.
    idle(10);
    assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    callback.gotoSleep();
    idle(10);
    assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    String[] asked = {Manifest.permission.RECORD_AUDIO};
    List<String> answered = new ArrayList<>();
    // The listener joins name and result, so a grant arrives as
    // "android.permission.RECORD_AUDIO=0", 0 being PERMISSION_GRANTED.
    PermissionHelper.requestPermissionsAndNotify(app, asked, (names, results) -> answered.add(names[0] + "=" + results[0]));
    idle(10);
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    // Delivering the result through App with the recorded request code is what routes it back to
    // the PermissionHelper listener.
    app.onRequestPermissionsResult(request.requestCode, asked, new int[]{0});
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO + "=0"), answered);

    List<Integer> results = new ArrayList<>();
    Intent pick = new Intent(Intent.ACTION_PICK);
    // The posted LaunchRequest makes App start the intent for a result, and the result code it
    // receives is passed to the request's callback.
    EventBus.getInstance().post(6, new EventBus.LaunchRequest(pick, (code, result, data) -> results.add(result)));
    idle(10);
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, started.intent.getAction());
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    assertEquals(List.of(Activity.RESULT_OK), results);
  }
}
