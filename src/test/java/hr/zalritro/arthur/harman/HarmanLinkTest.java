package hr.zalritro.arthur.harman;

import static hr.zalritro.arthur.harman.FreshApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;

import app.eventbus.AsyncReceiver;
import app.eventbus.MsgServer;
import app.taltevio.TalteVioService;
import com.quavorio.smartlink.taltevio.RegistrationRenewalService;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hts.HeadUnit;
import media.Base64Codec;
import navtypes.ManeuverType;
import navtypes.NaviApiCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The Harman head unit: the car link, the binding, the session, control messages, packets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class HarmanLinkTest {
    @Before
    public void setUp() {
        ShadowNatives.reset();
    }

    @Test
    public void connectedUnitMakesHarmanTheActiveLinkWithItsVehicleId() throws Exception {
        // The Harman link is registered at start but only becomes active with connect. The unit's
        // authData appears as the device id "sconnect_id=" followed by the Base64 of the token's
        // bytes.
        start();
        assertTrue(CarLinks.getInstance().hasCarlink(HarmanCarlink.class.getName()));
        assertFalse(CarLinks.isActive());
        unit.authData = "TOKEN-1";

        connect();

        assertEquals(Collections.singletonList("sconnect_id=" + Base64Codec.encode("TOKEN-1".getBytes())),
                CarLinks.getInstance().getDeviceIds());
    }

    @Test
    public void heartbeatRenewsTheRegistration() throws Exception {
        start();
        assertTrue(unit.hasCallback());
        assertEquals(1, count("Register_Service,NaviService,1"));

        // The heartbeat broadcast has the app start RegistrationRenewalService. The loop skips the
        // other started services until it finds that one, then creates and starts it by hand, and
        // this leads to a second Register_Service message.
        AppClass.getInstance().sendBroadcast(new Intent("com.quavorio.smartlink.service_hb"));
        idle(10);
        Intent started;
        do
            started = shadowOf(AppClass.getInstance()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(RegistrationRenewalService.class.getName()));
        ServiceController<RegistrationRenewalService> service =
                Robolectric.buildService(RegistrationRenewalService.class, started).create().startCommand(0, 1);

        assertTrue(await(() -> count("Register_Service,NaviService,1") >= 2));
        service.destroy();
    }

    @Test
    public void sessionRegistersWithTheHtsAndUnregistersAtExit() throws Exception {
        start();
        // After start the session is in state 1 with one registered service, and terminate sends
        // Unregister_Service and brings the count back to 0.
        assertEquals(1, TalteVioService.getInstance().getState());
        assertEquals(1, TalteVioService.getInstance().getServiceCount());

        AppClass.getInstance().terminate();

        assertEquals(1, count("Unregister_Service,NaviService,1"));
        assertEquals(0, TalteVioService.getInstance().getServiceCount());
    }

    @Test
    public void connectAndDisconnectRequestsAreAnswered() throws Exception {
        start();
        connect();
        assertNotNull(unit.awaitReceived("Resp_Remote_Client_Con,NaviService,1", 2000));

        unit.send("Req_Remote_Client_Con,NaviService,5,6");
        // A second client is refused with 0 while one is connected. After a disconnect on the std
        // channel a new request is accepted, so there are two positive responses in total.
        assertNotNull("one client at a time", unit.awaitReceived("Resp_Remote_Client_Con,NaviService,0", 2000));

        unit.send("Req_Remote_Client_Discon,NaviService," + STD);
        assertNotNull(unit.awaitReceived("Resp_Remote_Client_Discon,NaviService", 2000));
        unit.send("Req_Remote_Client_Con,NaviService,5,6");
        assertTrue(await(() -> count("Resp_Remote_Client_Con,NaviService,1") == 2));
    }

    @Test
    public void callPacketIsReadInPiecesAndAnsweredOnTheStdChannel() throws Exception {
        start();
        connect();
        byte[] call = HeadUnit.packet(NaviApiCommand.eSETROUTEPREFERENCE.ordinal(), 41, new byte[] {0, 0, 0, 8});

        // The call arrives split into 10 bytes and then the rest, and the app joins the pieces
        // into one call.
        unit.write(STD, Arrays.copyOf(call, 10));
        unit.write(STD, Arrays.copyOfRange(call, 10, call.length));

        ByteBuffer reply = next(STD);
        // The reply's total length of 20 is the 16-byte header plus the 4-byte status, and the
        // call's id 41 is echoed at offset 12.
        assertEquals(20, reply.getInt(0));
        assertEquals(2, reply.getInt(4));
        assertEquals(NaviApiCommand.eSETROUTEPREFERENCE.ordinal(), reply.getInt(8));
        assertEquals(41, reply.getInt(12));
        assertEquals(0, reply.getInt(16));

        // the unit closes the channel within the next call's payload
        unit.write(STD, Arrays.copyOf(call, 18));
        unit.close(STD);
        // The test reaches into the NaviService server's connections, waits for the closed channel
        // to be dropped, and then checks that no reply came from the partial packet.
        Map<?, ?> servers = ReflectionHelpers.getField(TalteVioService.getInstance(), "servers");
        Map<?, ?> connections = ReflectionHelpers.getField(servers.get("NaviService"), "connections");
        assertTrue(await(connections::isEmpty));
        assertNull("the part read is not taken for a call", unit.poll(STD));
    }

    @Test
    public void receiverLeavingTheBusWhileItsMessageIsHandedOutLeavesItToTheNextOne() throws Exception {
        MsgServer bus = MsgServer.getInstance();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // The first receiver unsubscribes itself while the message is being delivered to it. The
        // second receiver must still get the message.
        bus.subscribe(MsgServer.MsgType.ASYNC, "Srvc_Available", "", "", new AsyncReceiver() {
            public void onMessage(String message) {
                bus.unsubscribe(MsgServer.MsgType.ASYNC, "Srvc_Available", this);
            }

            public void run() {
            }
        });
        bus.subscribe(MsgServer.MsgType.ASYNC, "Srvc_Available", "", "", new AsyncReceiver() {
            public void onMessage(String message) {
                got.add(message);
            }

            public void run() {
            }
        });

        bus.postAsync("Srvc_Available,NaviService", 0);

        assertTrue(await(() -> got.contains("Srvc_Available,NaviService")));
    }

    @Test
    public void remoteInfoClassifiesTheUnit() throws Exception {
        start();
        // remoteInfo is set after start but before connect, so the unit is classified with variant
        // 0 and this software number.
        unit.remoteInfo = "{\"PartNumberInfo\":{\"PLATFORM_VARIANT\":0,\"ECU_APP_SW_NUMBER\":\"00542416301108A\"}}";
        connect();

        // level A, software 1.2: a bear left is not in its set and goes out as straight on
        call(NaviApiCommand.eSTARTGUIDANCE, new byte[] {0, 0, 0, 1});
        engineNotifies(2, new JSONObject().put("advice_type", 2).put("dtg", 300)
                .put("current_street_name", "A").put("next_street_name", "B"));

        assertEquals(ManeuverType.eContinueStraight.ordinal(), next(STD).getInt(16));
    }

    @Test
    public void unitGoingAwayShutsTheLinkDown() throws Exception {
        start();
        connect();

        // When the unit goes away, the engine gets exit once, no service stays registered with the
        // session, and the device ids are emptied.
        unit.goAway(AppClass.getInstance());
        idle(100);

        assertEquals(1, ShadowNatives.calls("exit").size());
        assertEquals(0, TalteVioService.getInstance().getServiceCount());
        assertTrue(CarLinks.getInstance().getDeviceIds().isEmpty());
    }

    @Test
    public void htsServiceRestartKeepsOneBinding() throws Exception {
        start();
        AppClass app = AppClass.getInstance();

        // The connections are iterated over a copy, so the app can change the list from inside the
        // callbacks. After the simulated disconnect and some idling, exactly one binding remains.
        for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            c.onServiceDisconnected(unit.component);
        idle(100);

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    @Config(application = FreshApp.Bare.class)
    public void withoutHtsServiceTheLinkIsAbsentAndTheAppStarts() {
        start();

        // Without the HTS app there is no Harman link and no TalteVioService instance, yet the
        // engine is still started once.
        assertFalse(CarLinks.getInstance().hasCarlink(HarmanCarlink.class.getName()));
        assertEquals(1, ShadowNatives.calls("start").size());
        assertNull(TalteVioService.getInstance());
    }
}
