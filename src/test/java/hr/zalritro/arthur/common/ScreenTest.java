/*
 * Tests the engine's screen as hosted by the main activity, reading the engine's side from the
 * calls ShadowNatives records. Surface events on MainSurfaceView create, resize, pause and free
 * the screen and its renderer, which ScreenData mirrors by screen id. Touches, keys, back and
 * window insets are checked as they reach the engine, and setSystemUI is checked as it reaches the
 * window. Text input, web and media views made through Callback for that screen id are driven
 * through their shadows. Each test starts with a fresh app and a 1080x1920 surface.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;

import hr.zalritro.arthur.common.utils.CustomEditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** The engine's screen, driven as the platform and the engine drive it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private Activity activity;
  private ViewGroup root;
  private MainSurfaceView view;
  /**
   * Read after the first surface change; the Callback factories below take it to find the screen's
   * root view.
   */
  private long screenId;

  @Before
  public void setUp() {
    // ScreenData entries are destroyed first so that byId in a test finds only this activity's
    // screen.
    ScreenData.destroyAll();
    ShadowNatives.reset();
    activity = StartTest.startApp(true);
    root = activity.findViewById(R.id.main_layout);
    // The surface view is expected as the first child of main_layout; the media test below finds
    // the video in the second child.
    view = (MainSurfaceView) root.getChildAt(0);
    // This first size is what the test below reads back as the createScreen and createRenderer
    // calls and width 1080.
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
    screenId = view.getScreenId();
  }

  @Test
  public void surfaceGetsScreenAndRendererAndPaintsFrames() {
    ScreenData data = ScreenData.byId(screenId);
    assertSame(data, ShadowNatives.last("createScreen").args[0]);
    assertEquals(1080, data.width);
    assertSame(root, ScreenData.getRootView(screenId));
    // The renderer handle is the fourth argument of createRenderer, and ScreenData keeps the same
    // value.
    long renderer = (Long) ShadowNatives.last("createRenderer").args[3];
    assertEquals(renderer, data.renderer);

    // Turning to 1920x1080 reports sizeChanged for the same screen id, updates the width, and
    // recreates the window of the existing renderer handle.
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1920, 1080);
    assertEquals(screenId, ShadowNatives.last("sizeChanged").args[0]);
    assertEquals(1920, data.width);
    assertEquals(renderer, ShadowNatives.last("recreateWindow").args[0]);

    // Cleared so the paintFrame records come only from one second of idling the main looper.
    ShadowNatives.calls.clear();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFalse("frames paint", ShadowNatives.calls("paintFrame").isEmpty());
    // Scheduled frames pass false as the second argument, while surfaceRedrawNeeded paints with
    // true.
    assertEquals(false, ShadowNatives.last("paintFrame").args[1]);
    view.surfaceRedrawNeeded(view.getHolder());
    assertEquals(true, ShadowNatives.last("paintFrame").args[1]);

    // Destroying the surface pauses the screen and drops the frame listener but keeps the
    // renderer. The renderer is freed only when the view leaves the layout, after which ScreenData
    // holds 0.
    view.surfaceDestroyed(view.getHolder());
    assertEquals(true, ShadowNatives.last("pauseScreen").args[1]);
    assertFalse(FrameScheduler.getInstance().hasFrameListener(view));
    root.removeView(view);
    assertEquals(renderer, ShadowNatives.last("destroyRenderer").args[0]);
    assertEquals(0, data.renderer);

    MainSurfaceView early = new MainSurfaceView(activity);
    early.requestRefresh(); // no renderer yet: nothing to paint
    root.addView(early);
    root.removeView(early); // gone before its surface came: nothing to free
  }

  @Test
  public void touchesAndKeysReachTheEngine() {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10.5f, 20f, 0));
    ShadowNatives.Call down = ShadowNatives.last("touchEvent");
    assertEquals(screenId, down.args[0]);
    // For a single-finger down the third argument is 1, and the seventh is 1 for the down and 0
    // for the up below.
    assertEquals(1, down.args[2]);
    assertEquals(2688, ((int[]) down.args[4])[0]);
    assertEquals(1, down.args[6]);
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10.5f, 20f, 0));
    assertEquals(0, ShadowNatives.last("touchEvent").args[6]);

    // KEYCODE_A arrives as the character 'a'; DEL on key-up arrives as 8 with the fourth argument
    // false.
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    assertEquals((int) 'a', ShadowNatives.last("key").args[1]);
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    assertEquals(8, ShadowNatives.last("key").args[1]);
    assertEquals(false, ShadowNatives.last("key").args[3]);

    // Back goes to the engine as KEYCODE_BACK: the third recorded key call carries it with true,
    // the last one carries it too, and the activity stays open.
    activity.onBackPressed();
    assertEquals(KeyEvent.KEYCODE_BACK, ShadowNatives.calls("key").get(2).args[1]);
    assertEquals(true, ShadowNatives.calls("key").get(2).args[3]);
    assertEquals(KeyEvent.KEYCODE_BACK, ShadowNatives.last("key").args[1]);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void insetsWithCutoutReachTheEngineAndSystemUiFollows() {
    // The status bar inset is 24 on top, but the cutout is 80. The screen ends up with the
    // cutout's 80 and with STATUS_BAR_FLAG in its systemUI.
    WindowInsets insets = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 24, 0, 0))
        .setDisplayCutout(new DisplayCutout(android.graphics.Insets.of(0, 80, 0, 0), null, null, null, null))
        .build();
    view.dispatchApplyWindowInsets(insets);
    ScreenData data = (ScreenData) ShadowNatives.last("sizeChanged").args[1];
    assertEquals(Insets.of(0, 80, 0, 0), data.insets);
    assertEquals(Natives.STATUS_BAR_FLAG, data.systemUI);

    // Applied on the main looper, hence the idle before the window flags are read; the third
    // argument true goes with darkSystemUI becoming true.
    Callback.instance().setSystemUI(screenId, Natives.LAYOUT_NO_LIMITS_FLAG, true);
    ShadowLooper.idleMainLooper();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
    assertTrue(data.darkSystemUI);
  }

  @Test
  public void textFieldIsShownTypedIntoAndSubmitted() {
    TextInputCallback input = (TextInputCallback) Callback.instance().createTextInput(screenId, 30f);
    input.setReturnKey(1);
    // The field's top margin is the second argument, 20, in the layout of the root view.
    input.show(10, 20, 210, 80);
    CustomEditText editor = root.findViewWithTag(TextInputCallback.EDITOR_ID);
    assertNotNull(editor);
    assertEquals(View.VISIBLE, editor.getVisibility());
    assertEquals(20, ((RelativeLayout.LayoutParams) editor.getLayoutParams()).topMargin);
    // The soft keyboard is shown only after the main looper is idled.
    ShadowLooper.idleMainLooper();
    InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
    assertTrue(shadowOf(imm).isSoftInputVisible());

    // Text typed into the editor is read back through the callback.
    editor.getText().append("Zagreb");
    assertEquals("Zagreb", input.getText());
    // Done marks the input finished, hides the field and closes the keyboard.
    editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertTrue(input.isDone());
    assertFalse(input.isVisible());
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void pageLoadsFromDataUrl() {
    ArthurWebView web = (ArthurWebView) Callback.instance().createWebView(screenId);
    WebContentView page = ArthurWebView.getWebView(web);
    // Set before load so the shadow runs the page client callbacks when the URL is loaded.
    shadowOf(page).performSuccessfulPageLoadClientCallbacks();
    String url = "data:text/html,<p>hello</p>";
    web.load(url, 77);
    web.show(0, 0, 500, 400);
    // The page sits in a container that is itself a child of the screen's root view.
    assertSame(root, ((View) page.getParent()).getParent());
    assertEquals(View.VISIBLE, page.getVisibility());
    assertEquals(url, shadowOf(page).getLastLoadedUrl());
    ShadowLooper.idleMainLooper();
    // After idling, the engine is asked to check the URL with the tag 77 passed as a long.
    assertEquals(url, ShadowNatives.last("webViewCheckUrl").args[0]);
    assertEquals(77L, ShadowNatives.last("webViewCheckUrl").args[1]);
    assertEquals(0, web.status());

    WebViewClient client = shadowOf(page).getWebViewClient();
    client.onPageStarted(page, url, null);
    // An error during the load sets status 1, and the finish callback that follows leaves it
    // there.
    client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no network", url);
    client.onPageFinished(page, url);
    assertEquals("the error stays", 1, web.status());
    // No screen is registered for screenId + 1, so its web view reports status 1 as well.
    assertEquals("a display with no root view has no page", 1,
        ((ArthurWebView) Callback.instance().createWebView(screenId + 1)).status());
  }

  @Test
  public void videoSourceIsSetAndPlayed() {
    ArthurMediaView media = (ArthurMediaView) Callback.instance().createMediaView(screenId);
    media.setSource("/sdcard/intro.mp4");
    media.show();
    // Status is 1 once the source is set and shown, 3 after the player is prepared and started,
    // and 0 after stop.
    assertEquals(1, media.status());
    // The player view is the first child of the root's second child, next to the surface view.
    VideoPlayerView video = (VideoPlayerView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    ShadowVideoView shadow = shadowOf(video);
    assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
    assertEquals(View.VISIBLE, video.getVisibility());
    shadow.getOnPreparedListener().onPrepared(null);
    assertEquals(3, media.status());
    assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    media.stop();
    assertEquals(0, media.status());
    assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
  }
}
