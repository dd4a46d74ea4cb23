package hr.zalritro.arthur.harman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import app.eventbus.MsgServer;
import app.taltevio.TalteVioService;
import com.quavorio.smartlink.HtsClient;
import hr.zalritro.arthur.common.ApiResponseRouter;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.TestApp;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hts.HeadUnit;
import navtypes.NaviApiCommand;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * TestApp with the Harman singletons cleared too, and the HTS app of the stand-in head unit
 * installed on the phone before the app starts; Bare has none. Helpers drive the unit.
 */
public class FreshApp extends TestApp {
    static HeadUnit unit;
    static final int STD = 3, BULK = 4;

    @Override
    public void onCreate() {
        for (Class<?> c : new Class<?>[] {TalteVioService.class, HtsClient.class, MsgServer.class})
            ReflectionHelpers.setStaticField(c, "instance", null);
        ReflectionHelpers.setStaticField(HarmanCarlink.class, "sIsSconnect", null);
        unit = this instanceof Bare ? null : HeadUnit.install(this, "org.example.hts", 8);
        super.onCreate();
    }

    public static class Bare extends FreshApp {
    }

    /** The user starts the app (permissions granted); it comes up on its main screen. */
    static HeadUnit start() {
        AppClass app = AppClass.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(App.class, launch).setup();
        Robolectric.buildActivity(App.class, shadowOf(app).getNextStartedActivity()).setup();
        idle(1000);
        return unit;
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the main thread (the frame loop, the engine's answers) run until cond holds, for 5 s or more
     * (the clock is Robolectric's; the app's threads run in real time). */
    static boolean await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (cond.getAsBoolean())
                return true;
            idle(10);
            Thread.sleep(10);
        }
        return false;
    }

    static long count(String prefix) {
        synchronized (unit.received) {
            return unit.received.stream().filter(s -> s.startsWith(prefix)).count();
        }
    }

    /** The unit opens a buffer-mode connection (std 3, bulk 4). */
    static void connect() throws Exception {
        unit.send("Req_Remote_Client_Con,NaviService," + STD + "," + BULK);
        assertTrue(await(CarLinks::isActive));
    }

    /** The next packet the app writes on the channel. */
    static ByteBuffer next(int channel) throws InterruptedException {
        byte[][] p = new byte[1][];
        assertTrue("no packet on " + channel, await(() -> (p[0] = unit.poll(channel)) != null));
        return ByteBuffer.wrap(p[0]);
    }

    /** The unit calls the navigation API on the std channel; the app's reply. */
    static ByteBuffer call(NaviApiCommand command, byte[] payload) throws InterruptedException {
        unit.write(STD, HeadUnit.packet(command.ordinal(), 7, payload));
        return next(STD);
    }

    /** The engine sends the buffer link's listener a notification (1 route, 2 advice, 16 position). */
    static void engineNotifies(long type, JSONObject data) throws Exception {
        long id = 0;
        for (ShadowNatives.Call c : ShadowNatives.calls("processRequest")) {
            JSONObject request = new JSONObject((String) c.args[1]);
            if ("request_notifications".equals(request.optString("function")))
                id = request.getLong("request_id");
        }
        ApiResponseRouter.responseListener.onMessage(new JSONObject().put("request_id", id)
                .put("result", new JSONObject().put("notification_type", type).put("data", data)).toString());
    }
}
