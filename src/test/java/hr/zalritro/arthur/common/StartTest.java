package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import hr.zalritro.arthur.common.utils.NoPermissionsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the system launches App, the user grants the permissions, the app relaunches itself. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before
  public void setUp() {
    ShadowNatives.reset();
  }

  /** Runs an activity as the system does: one that finishes in onCreate goes no further. */
  static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
    if (!controller.get().isFinishing())
      controller.start().postCreate(null).resume().visible();
    return controller;
  }

  /** Starts the app's activity that the app last asked the system to start. */
  static ActivityController<? extends Activity> startNext() {
    Intent intent;
    do {
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertNotNull("the app started no activity", intent);
    } while (intent.getComponent() == null);
    try {
      return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The screen the last start ended on, for a run to leave and come back to. */
  static ActivityController<? extends Activity> mainScreen;

  /** The whole start as a new user sees it; returns the activity it ends on. */
  public static Activity startApp(boolean grant) {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    launch(App.class, launch);
    ActivityController<? extends Activity> shown = startNext();
    if (!grant)
      return shown.get();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shown.pause().resume();
    startNext();
    mainScreen = startNext();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return mainScreen.get();
  }

  @Test
  public void startsOnMainScreenWithTheEngine() {
    Activity main = startApp(true);

    assertTrue(main instanceof App);
    ViewGroup layout = main.findViewById(R.id.main_layout);
    assertTrue(layout.getChildAt(0) instanceof MainSurfaceView);
    assertEquals(1, ShadowNatives.calls("init").size());
    assertTrue(ShadowNatives.wrapper instanceof Callback);
    assertEquals(1, ShadowNatives.calls("start").size());
    assertTrue("frame loop ticks", ShadowNatives.frames > 1);

    // the app restarts itself: the new activity resumes before the old one stops
    mainScreen.pause();
    Activity next = launch(App.class, main.getIntent()).get();
    mainScreen.stop().destroy();
    assertSame(next, App.getCurrentActivity());
  }

  @Test
  public void deniedPermissionsEndOnNoPermissionsActivity() {
    Activity shown = startApp(false);

    assertTrue(shown instanceof NoPermissionsActivity);
    assertTrue(ShadowNatives.calls("start").isEmpty());
  }
}
