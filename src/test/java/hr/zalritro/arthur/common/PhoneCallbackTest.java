/*
 * Checks what the engine can ask of the phone through Callback's URL handling and direct methods:
 * platform settings and permission schemes, intent and broadcast URIs, mail, plain URLs, calls,
 * SMS, app updates, device identity, feature checks and system UI flags. Activities that handle an
 * intent are installed into Robolectric's package manager per test, and a car link built in the
 * test records what it is asked to do. Started activities are read back from the application, or
 * from App when a response URI makes a launch one started for a result. Results that go back to
 * the engine show up as processRequest calls once the frame loop runs.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hr.zalritro.arthur.common.plugins.Plugins;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** What the engine asks of the phone through Callback. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallbackTest {
  private Activity app;
  private Application context;
  private Callback cb;
  /** What the test car link was asked to do. */
  private final List<String> car = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps the folders of the first test that used it; each test has its own
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The cache is a private static map, so reflection is the only way to empty it between tests.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    // Screens and recorded calls are cleared before startup so nothing from an earlier test is
    // counted.
    ScreenData.destroyAll();
    ShadowNatives.reset();
    app = StartTest.startApp(true);
    context = RuntimeEnvironment.getApplication();
    cb = Callback.instance();
    // Calls made while the app starts up are dropped, so each test sees only the calls its own
    // actions cause.
    ShadowNatives.calls.clear();
    // Drains the activities started during startup so next() returns only those launched by the
    // test.
    while (next() != null) { }
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private Intent next() {
    return shadowOf(context).getNextStartedActivity();
  }

  /** The URLs the frame loop handed the engine. */
  private static List<Object> requests() {
    // Idling 1100 ms covers at least one tick of the slow frame loop, which is when queued
    // requests are handed to processRequest.
    idle(1100);
    return ShadowNatives.calls("processRequest").stream().map(c -> c.args[0]).collect(Collectors.toList());
  }

  /** Installs an activity that handles the filter; returns its component. */
  private ComponentName install(String name, IntentFilter filter) {
    // The component lives in its own package, so resolving an intent to it shows the URL went to
    // that installed app.
    ComponentName cn = new ComponentName("com.example." + name, "com.example." + name + ".Main");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
    // The default category is added because implicit activity starts only match filters that
    // declare it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
    return cn;
  }

  private static IntentFilter filter(String action, String scheme) {
    IntentFilter f = new IntentFilter(action);
    if (scheme != null)
      f.addDataScheme(scheme);
    return f;
  }

  private void activateCarLink(boolean canCall) {
    CarLinks.getInstance().setActiveLink(new ICarLink() {
      public boolean isConnected() { return true; }
      public boolean canCall() { return canCall; }
      // List.add always returns true, so the car reports every call as placed while recording the
      // number.
      public boolean call(String number) { return car.add("call " + number); }
      public void showHomeScreen() { car.add("home"); }
      // Only car.hands_free has a value; every other property is null, which featureAvailable
      // reads as absent.
      public String getProperty(String name) { return name.equals("car.hands_free") ? "true" : null; }
    });
  }

  @Test
  public void platformSchemesCheckAndAskPermissions() throws Exception {
    activateCarLink(false);
    // With a car link active, car_home_screen is openable and shows the car's home screen instead
    // of starting an activity.
    assertTrue(cb.canOpenUrl("car_home_screen") && cb.openUrl("car_home_screen", null));
    assertEquals(List.of("home"), car);

    assertTrue(cb.openUrl("platform-check://open.loc_settings", null));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    // The direct variant reports failure here because, as its message says, there is no fused
    // receiver to notify.
    assertFalse("no fused receiver to notify", cb.openUrl("platform-check://open.loc_settings,direct", null));
    ContentResolver cr = context.getContentResolver();
    Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    assertTrue(cb.openUrl("platform-check://check.loc_services", null));
    Settings.Secure.putInt(cr, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
    // check.loc_services answers from the current location mode: high accuracy passes, off fails.
    assertFalse(cb.openUrl("platform-check://check.loc_services", null));
    String granted = "platform-check://android.permission.ACCESS_FINE_LOCATION,android.permission.CAMERA";
    // A check over a comma-separated list passes only when every listed permission is held;
    // granting CAMERA alone makes it pass, so fine location is already held at this point.
    assertFalse(cb.openUrl(granted, null));
    shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(cb.canOpenUrl(granted) && cb.openUrl(granted, null));

    // app settings with a response URI: launched for a result, the result goes back to the engine
    assertTrue(cb.openUrl("platform-check://open.app_settings", "app://settings"));
    idle(10);
    ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    assertEquals("package:hr.zalritro.arthur.common", settings.intent.getDataString());
    // A cancelled result still sends the response URI on to the engine, unchanged.
    shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("app://settings"), requests());

    // asked: granted already answers at once; the others go through the permission dialog
    ShadowNatives.calls.clear();
    // canOpenUrl is false for a permission that is already granted, yet openUrl still answers it
    // at once with ?granted.
    assertFalse(cb.canOpenUrl("platform-ask://android.permission.ACCESS_FINE_LOCATION"));
    assertTrue(cb.openUrl("platform-ask://android.permission.ACCESS_FINE_LOCATION", null));
    String ask = "platform-ask://android.permission.READ_CONTACTS,android.permission.RECORD_AUDIO";
    assertTrue(cb.canOpenUrl(ask));
    assertTrue(cb.openUrl(ask, null));
    idle(10);
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    String[] names = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO};
    assertArrayEquals(names, request.requestedPermissions);
    // Each permission's answer is appended to its own URL as ?granted or ?denied, in the order
    // asked, after the answer that came back immediately.
    app.onRequestPermissionsResult(request.requestCode, names,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertEquals(List.of("platform-ask://android.permission.ACCESS_FINE_LOCATION?granted",
        "platform-ask://android.permission.READ_CONTACTS?granted",
        "platform-ask://android.permission.RECORD_AUDIO?denied"), requests());
    assertFalse("asked once already", cb.canOpenUrl(ask));

    // fine location asked alone: coarse location is asked with it
    shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // With fine location now denied, asking for it alone also requests coarse location in the same
    // dialog.
    assertTrue(cb.openUrl("platform-ask://android.permission.ACCESS_FINE_LOCATION", null));
    idle(10);
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(app).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void intentBroadcastMailAndPlainUrls() throws Exception {
    // intent: with array extras and a chooser title
    String share = "intent:#Intent;action=android.intent.action.SEND;type=text/plain;launchFlags=0x1;"
        + "S.chooser_title=Share;AS.names=%5B%22a%22%2C%22b%22%5D;Ai.ids=%5B1%2C2%5D;end";
    // The share intent cannot be opened until an activity handling SEND for text/plain is
    // installed.
    assertFalse(cb.canOpenUrl(share));
    IntentFilter send = filter(Intent.ACTION_SEND, null);
    send.addDataType("text/plain");
    install("share", send);
    assertTrue(cb.canOpenUrl(share));
    // The chooser_title extra turns the launch into a chooser that wraps the built intent.
    assertTrue(cb.openUrl(share, null));
    Intent chooser = next();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // AS. and Ai. extras carry percent-encoded JSON arrays, which become string and integer
    // ArrayList extras.
    assertEquals(List.of("a", "b"), shared.getStringArrayListExtra("names"));
    assertEquals(List.of(1, 2), shared.getIntegerArrayListExtra("ids"));
    // launchFlags=0x1 is FLAG_GRANT_READ_URI_PERMISSION, which the built intent does not keep.
    assertEquals("grant flags dropped", 0, shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertTrue(cb.openUrl("intent:#Intent;action=android.intent.action.VIEW;component=com.example.auth/.ProxyAuthActivity;end", null));
    assertNull("ProxyAuth loses its action", next().getAction());
    // An intent URI without the closing ";end" is rejected by both canOpenUrl and openUrl.
    assertFalse("malformed", cb.canOpenUrl("intent:#Intent;action=x"));
    assertFalse("malformed", cb.openUrl("intent:#Intent;action=x", null));
    // The array extra holds unterminated JSON, so parsing fails and openUrl returns false.
    assertFalse("bad array", cb.openUrl("intent:#Intent;action=x;AS.list=%5B%22a;end", null));

    assertTrue(cb.canOpenUrl("broadcast://intent:#Intent;action=hr.zalritro.test.PING;S.k=v;end"));
    assertTrue(cb.openUrl("broadcast://intent:#Intent;action=hr.zalritro.test.PING;S.k=v;end", null));
    assertTrue(cb.openUrl("broadcast://https://example.com/ping", null));
    List<Intent> sent = shadowOf(context).getBroadcastIntents();
    // The two broadcasts are the last two sent, in the order they were opened.
    assertEquals("v", sent.get(sent.size() - 2).getStringExtra("k"));
    assertEquals(Intent.ACTION_VIEW, sent.get(sent.size() - 1).getAction());
    assertEquals("https://example.com/ping", sent.get(sent.size() - 1).getDataString());
    assertNull("broadcasts start nothing", next());

    File log = new File(context.getFilesDir(), "logs/snapshot.zip");
    // The body's encoded backslash-n must become a real newline, and the attachment path must
    // become a content URI.
    String mail = "mailto:help@example.com?subject=Map%20error&body=Line%201%5CnLine%202&attachment=" + Uri.encode(log.getPath());
    assertTrue(cb.openUrl(mail, null));
    Intent m = next();
    assertEquals(Intent.ACTION_SENDTO, m.getAction());
    // The address moves into EXTRA_EMAIL, leaving the data as a bare mailto: scheme.
    assertEquals("mailto:", m.getDataString());
    assertArrayEquals(new String[]{"help@example.com"}, m.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Map error", m.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Line 1\nLine 2", m.getStringExtra(Intent.EXTRA_TEXT));
    // The file path is mapped through the app's FileProvider authority, and read permission is
    // granted on it.
    assertEquals(Uri.parse("content://hr.zalritro.arthur.common.provider/files/logs/snapshot.zip"), m.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue((m.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue("address alone", cb.openUrl("mailto:help@example.com", null));
    assertArrayEquals(new String[]{"help@example.com"}, next().getStringArrayExtra(Intent.EXTRA_EMAIL));

    // plain URL: made explicit to the app that handles it; with a response URI its result goes back
    assertFalse(cb.canOpenUrl("https://example.com/a"));
    IntentFilter view = filter(Intent.ACTION_VIEW, "https");
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    ComponentName browser = install("browser", view);
    assertTrue(cb.canOpenUrl("https://example.com/a"));
    assertTrue(cb.openUrl("https://example.com/a", null));
    // The launch names the resolved component explicitly, rather than leaving the choice to the
    // system.
    assertEquals(browser, next().getComponent());
    assertTrue(cb.openUrl("https://example.com/pick", "app://picked"));
    idle(10);
    ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
    assertEquals("https://example.com/pick", pick.intent.getDataString());
    Intent result = new Intent().putExtra("name", "x").putStringArrayListExtra("list", new ArrayList<>(List.of("a", "b")));
    shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, result);
    // Result extras are encoded onto the response URI: a string extra as S.name and a string list
    // as JS.list holding percent-encoded JSON.
    assertEquals(List.of("app://picked/#Intent;S.name=x;JS.list=%5B%22a%22%2C%22b%22%5D;end"), requests());
    // An empty URL and a null URL are both refused.
    assertFalse(cb.openUrl("", null) || cb.canOpenUrl(null));
  }

  @Test
  public void callSmsAndUpdate() throws Exception {
    cb.call("+385 1 2345");
    // Without a dialer installed, call() starts nothing.
    assertNull("no dialer", next());
    install("dialer", filter(Intent.ACTION_DIAL, "tel"));
    cb.call("+385 1 2345");
    Intent dial = next();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // The number is decoded before comparing, since the tel: URI stores it encoded.
    assertEquals("tel:+385 1 2345", Uri.decode(dial.getDataString()));
    activateCarLink(true);
    cb.call("0911");
    assertEquals(List.of("call 0911"), car);
    // When the car link can call, the number goes to the car and no dial activity is started.
    assertNull("the car calls", next());

    install("sms", filter(Intent.ACTION_SENDTO, "smsto"));
    IntentFilter send = filter(Intent.ACTION_SEND, null);
    send.addDataType("text/plain");
    install("share", send);
    // With a number, the message goes through an SMS compose intent that carries the body and the
    // address as extras.
    cb.sms("Meet at 5", "0911234567");
    Intent sms = next();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:0911234567", sms.getDataString());
    assertEquals("Meet at 5", sms.getStringExtra("sms_body"));
    assertEquals("0911234567", sms.getStringExtra("address"));
    // An empty number falls back to a plain text share.
    cb.sms("Meet at 5", "");
    Intent text = next();
    assertEquals(Intent.ACTION_SEND, text.getAction());
    assertEquals("text/plain", text.getType());
    assertEquals("Meet at 5", text.getStringExtra(Intent.EXTRA_TEXT));

    cb.updateApplication(new File(context.getFilesDir(), "update.apk").getPath());
    Intent install = next();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://hr.zalritro.arthur.common.provider/files/update.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The flags must be exactly these two: a new task, plus read access to the content URI of the
    // package file.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
  }

  @Test
  public void deviceIdentityAndSupport() throws Exception {
    ContentResolver cr = context.getContentResolver();
    Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    String hash = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(Build.SERIAL.getBytes()), Base64.NO_WRAP);
    // The expected ID is the Android ID, a dash, and the first 10 characters of the Base64 SHA-1
    // of Build.SERIAL.
    assertEquals("guid first, with the account hash", "9774d56d682e549c-" + hash.substring(0, 10), cb.getDeviceID());
    // The computed ID is also stored in the default shared preferences under device_id.
    assertEquals("9774d56d682e549c", PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", null));
    JSONObject info = new JSONObject(cb.getSupportInfo());
    assertEquals("9774d56d682e549c", info.getString("IMEI"));
    assertEquals("1.0", info.getString("Version"));
    // The OS string is expected to embed SDK 35, the level Robolectric runs here, and an
    // architecture after it.
    assertTrue(info.getString("OS").startsWith("Android " + Build.VERSION.RELEASE + " (SDK: 35, ARCH: "));
    assertEquals("no account permission", "", info.getString("Mail"));
    assertEquals("", cb.getNetworkOperator());

    // an invalid guid falls through to the next source in device_id_order
    Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0000000000000000");
    Settings.System.putString(cr, "read_uuid", "c0ffee-42");
    // With the Android ID now rejected, factory_imei answers from the read_uuid system setting
    // instead.
    assertEquals("c0ffee-42", cb.getSpecificID("factory_imei"));
    assertEquals("", cb.getSpecificID("device_guid"));
    assertEquals("", cb.getSpecificID("no_such_id"));
    // ALL returns the build serial as a key=value pair.
    assertEquals("build.serial=" + Build.SERIAL, cb.getSpecificID("ALL"));

    Locale locale = Locale.getDefault();
    Locale.setDefault(new Locale("de", "AT"));
    // The ISO code joins language and country with an underscore; the default locale is restored
    // afterwards so later tests are unaffected.
    assertEquals("de_AT", cb.getLanguageISOCode());
    Locale.setDefault(locale);
    assertFalse(cb.isTablet());
    RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
    // Qualifiers of 1280 by 800 dp make the screen count as a tablet, while the default
    // configuration does not.
    assertTrue(cb.isTablet());
    assertFalse(cb.isOnBluetooth());
    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
    // Bluetooth is reported once A2DP audio is switched on.
    assertTrue(cb.isOnBluetooth());

    assertFalse(cb.featureAvailable("car.hands_free"));
    activateCarLink(false);
    assertEquals("true", cb.getProperty("car.hands_free"));
    // A car.* feature is available when the car link reports a value for it, so car.parked, which
    // gets null, stays unavailable.
    assertTrue(cb.featureAvailable("car.hands_free"));
    assertFalse(cb.featureAvailable("car.parked"));
    assertFalse(cb.featureAvailable("svc:nav"));
    Plugins.getInstance().registerServiceProvider("nav", (id, method, args) -> { });
    // An svc: feature becomes available once a service provider of that name is registered.
    assertTrue(cb.featureAvailable("svc:nav"));
    assertFalse(cb.featureAvailable("speech_recognition"));
    install("speech", filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null));
    // Speech recognition depends on an installed activity that handles the recognize intent.
    assertTrue(cb.featureAvailable("speech_recognition"));
    assertFalse("the store stand-in supports nothing", cb.featureAvailable("google_play"));
    assertFalse(cb.featureAvailable("teleport"));
  }

  @Test
  public void setSystemUIAppliesToTheScreensWindow() {
    MainSurfaceView view = (MainSurfaceView) ((ViewGroup) app.findViewById(R.id.main_layout)).getChildAt(0);
    // Emitting a surface change is what gives the view a screen ID that setSystemUI can look up.
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
    long screen = view.getScreenId();
    WindowManager.LayoutParams attrs = app.getWindow().getAttributes();

    // Status and navigation bars with no-limits layout on a light UI set both layout flags and ask
    // for light system bar icons.
    cb.setSystemUI(screen, Natives.STATUS_BAR_FLAG | Natives.NAVIGATION_BAR_FLAG | Natives.LAYOUT_NO_LIMITS_FLAG, false);
    idle(10);
    assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
    assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    assertTrue("light bars on a light UI",
        WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView()).isAppearanceLightStatusBars());
    assertFalse(ScreenData.byId(screen).darkSystemUI);

    cb.setSystemUI(screen, Natives.STATUS_BAR_FLAG, true);
    idle(10);
    // Dropping the no-limits and navigation flags clears the no-limits layout, and the dark
    // argument is stored on the screen's data.
    assertEquals(0, attrs.flags & (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN));
    assertTrue(ScreenData.byId(screen).darkSystemUI);

    cb.setSystemUI(screen, 0, true);
    idle(10);
    // With no bar flags at all, the status bar is hidden through FLAG_FULLSCREEN.
    assertTrue("status bar hidden", (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    int before = attrs.flags;
    // An ID no screen has is ignored, so the window flags stay exactly as they were.
    cb.setSystemUI(screen + 100, Natives.STATUS_BAR_FLAG, false);
    idle(10);
    assertEquals("an unknown screen changes nothing", before, attrs.flags);
  }
}
