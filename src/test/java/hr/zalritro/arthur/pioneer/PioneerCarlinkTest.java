/*
 * Checks the Pioneer car link against PioneerKitWrapper, whose static fields the tests both drive
 * and inspect. The tests cover starting and stopping advanced app mode, drive state, location
 * fixes, the car-screen activity and the defaults of an unset link. The application class puts a
 * Pioneer launcher package with its external-screen service into the package manager before the
 * app starts, because the link exists only when that package is present; Bare leaves it out.
 * Native calls are recorded by ShadowNatives and compared by name and arguments.
 */
package hr.zalritro.arthur.pioneer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.R;
import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.TestApp;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;

import jp.pioneer.ce.aam2.AAM2Kit_Lib.PioneerKitWrapper;
import jp.pioneer.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.pioneer.mbg.pioneerkit.ExtLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = PioneerCarlinkTest.WithLauncher.class)
public class PioneerCarlinkTest {
    /**
     * The application as a new process starts it, with the Pioneer launcher and its
     * external-screen service installed first; Bare has no launcher.
     */
    public static class WithLauncher extends TestApp {
        @Override
        public void onCreate() {
            // The kit's state is static, so it is reset before this test's application registers
            // with it.
            PioneerKitWrapper.reset();
            // Any subclass other than Bare gets the launcher.
            if (!(this instanceof Bare)) {
                String launcher = "jp.pioneer.mbg.appradio.AppRadioLauncher";
                ServiceInfo service = new ServiceInfo();
                service.packageName = launcher;
                service.name = "jp.pioneer.mbg.appradio.AppRadioService.app.ExtScreenService";
                PackageInfo info = new PackageInfo();
                info.packageName = launcher;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = launcher;
                info.services = new ServiceInfo[] {service};
                // Installed before super.onCreate(), so the launcher is already present when the
                // application starts up.
                shadowOf(getPackageManager()).installPackage(info);
            }
            super.onCreate();
        }
    }

    public static class Bare extends WithLauncher {
    }

    private AppClass app;

    @Before
    public void setUp() {
        ShadowNatives.reset();
        app = (AppClass) RuntimeEnvironment.getApplication();
    }

    private static void assertCarState(int state, int mode) {
        // args is an Object[], so both sides are turned into lists to compare (state, mode) by
        // value.
        assertEquals(Arrays.asList(state, mode), Arrays.asList(ShadowNatives.last("carStateChanged").args));
    }

    @Test
    @Config(application = Bare.class)
    public void withoutTheLauncherTheLinkIsAbsent() {
        assertFalse(CarLinks.getInstance().hasCarlink(PioneerCarlink.class.getName()));
        // Without a link, the kit never receives a listener.
        assertNull(PioneerKitWrapper.listener);
    }

    @Test
    public void linkStartsTheKitAndFollowsTheUnit() {
        assertTrue(CarLinks.getInstance().hasCarlink(PioneerCarlink.class.getName()));
        // The certificate handed to the kit comes from the string resources.
        assertEquals(app.getString(R.string.pioneer_Manufacturer), PioneerKitWrapper.certificate.manufacturer);
        assertEquals(app.getString(R.string.pioneer_Package), PioneerKitWrapper.certificate.packageName);
        assertEquals(app.getString(R.string.pioneer_Key), PioneerKitWrapper.certificate.key);

        PioneerKitWrapper.startAdvancedAppMode(new ExtDeviceSpecInfo(0));
        assertTrue(CarLinks.isActive());
        assertEquals(PioneerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, PioneerKitWrapper.soundCategory);
        // After app mode starts, the first native car state is (5, 1) and the last is (2, 0).
        assertEquals(Arrays.asList(5, 1), Arrays.asList(ShadowNatives.calls("carStateChanged").get(0).args));
        assertCarState(2, 0);

        // Drive state sets the mode while the state stays 2: not stopping gives 1, and stopping
        // gives 0.
        PioneerKitWrapper.setDriveStopping(false);
        assertCarState(2, 1);
        PioneerKitWrapper.setDriveStopping(true);
        assertCarState(2, 0);

        PioneerKitWrapper.stopAdvancedAppMode();
        // After the stop, the car state is (5, 0) and the link is inactive again.
        assertCarState(5, 0);
        assertFalse(CarLinks.isActive());

        // Exiting the application removes the kit listener.
        Plugins.getInstance().exitApplication(app);
        assertNull(PioneerKitWrapper.listener);
    }

    @Test
    public void unitFixesBecomeTheLinkLocation() {
        PioneerKitWrapper.startAdvancedAppMode(new ExtDeviceSpecInfo(1));
        Plugins plugins = Plugins.getInstance();
        // Device spec 1 makes the link report a location source.
        assertTrue(plugins.hasLocation());

        PioneerKitWrapper.deliverLocation(new ExtLocation(45.81, 15.97, 120, 90f, 13f, 5f, 1000L, true));
        // The later fix replaces the first, so its coordinates, speed and time 2000 are what
        // plugins report.
        PioneerKitWrapper.deliverLocation(new ExtLocation(45.82, 15.98, 121, 95f, 14f, 4f, 2000L, true));
        Location location = plugins.getLocation();
        assertEquals(45.82, location.getLatitude(), 1e-9);
        assertEquals(15.98, location.getLongitude(), 1e-9);
        assertEquals(14f, location.getSpeed(), 0f);
        assertEquals(2000L, plugins.locationTimestamp());

        PioneerKitWrapper.stopAdvancedAppMode();
        assertFalse(plugins.hasLocation());
        // Stopping also unregisters the kit's location listener.
        assertTrue(PioneerKitWrapper.locationListeners.isEmpty());
    }

    @Test
    public void carScreenDrawsAndForwardsInput() {
        // Before the engine is up the activity starts it and shows nothing.
        Robolectric.buildActivity(PioneerActivity.class).setup().stop();
        assertTrue(app.isInitialized());

        // Cleared so that the next started activity is the one app mode launches.
        shadowOf(app).clearNextStartedActivities();
        PioneerKitWrapper.startAdvancedAppMode(new ExtDeviceSpecInfo(0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PioneerActivity> controller = Robolectric.buildActivity(PioneerActivity.class, intent).setup();
        PioneerActivity activity = controller.get();
        // The surface view is the first child of the content view.
        PioneerSurfaceView view = (PioneerSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        view.surfaceChanged(view.getHolder(), 0, 800, 480);
        ShadowNatives.Call created = ShadowNatives.last("createScreen");
        ScreenData screen = (ScreenData) created.args[0];
        // Screen flags are compared as one exact value; the width comes from surfaceChanged.
        assertEquals(327695, screen.screenFlags);
        assertEquals(800, screen.width);
        long screenId = (Long) created.args[1];

        // Reads the renderer from GLSurfaceView's private field so its callbacks can be run
        // directly, without a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceChanged(null, 800, 480);
        assertEquals(screenId, ShadowNatives.last("createRenderer").args[0]);
        renderer.onDrawFrame(null);
        // Drawing uses the handle that createRenderer received as its fourth argument.
        assertEquals(ShadowNatives.last("createRenderer").args[3], ShadowNatives.last("threadPaintFrame").args[0]);

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(screenId, ShadowNatives.last("touchEvent").args[0]);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Key A reaches the native layer as (screen, 'a', 0, true) for a press.
        assertEquals(Arrays.asList(screenId, (int) 'a', 0, true), Arrays.asList(ShadowNatives.last("key").args));

        // brought back by CLEAR_TOP: the new activity comes up before the old one is destroyed
        PioneerActivity again = Robolectric.buildActivity(PioneerActivity.class, intent).setup().get();
        // The old activity is destroyed after the new one is up, and the new one must still be the
        // one closed when app mode stops.
        controller.pause().stop().destroy();
        PioneerKitWrapper.stopAdvancedAppMode();
        assertTrue(again.isFinishing());
    }

    @Test
    public void unsetBehaviourIsThePhoneAlone() {
        PioneerKitWrapper.startAdvancedAppMode(new ExtDeviceSpecInfo(0));
        CarLinks links = CarLinks.getInstance();

        // With no behaviour set, the link cannot call, refuses the call, does not play to file,
        // has no properties and takes its orientation from Natives.
        assertFalse(links.canCall());
        assertFalse(links.call("112"));
        assertFalse(links.playToFile());
        assertNull(links.getProperty("car.speed"));
        assertEquals(Natives.lockedOrientation(), links.lockedOrientation());
        assertEquals(1, Plugins.getInstance().externalLocationType());
    }
}
