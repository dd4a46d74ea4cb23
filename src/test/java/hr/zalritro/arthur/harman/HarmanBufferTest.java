package hr.zalritro.arthur.harman;

import static hr.zalritro.arthur.harman.FreshApp.*;
import static org.junit.Assert.*;

import android.media.AudioFormat;

import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.carlink.ICarLink;
import hts.HeadUnit;
import navtypes.CallbackCommand;
import navtypes.ManeuverType;
import navtypes.NaviApiCommand;
import navtypes.PoiCategory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Buffer mode of the Harman head unit: the navigation API, map frames, guidance, voice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class HarmanBufferTest {
    /**
     * ShadowNatives is reset before start so the recorded processRequest calls come only from this
     * test. remoteInfo is set after start and before any connect; tests that need a different
     * variant overwrite it before calling connect().
     */
    @Before
    public void setUp() throws Exception {
        ShadowNatives.reset();
        start();
        unit.remoteInfo = "{\"PartNumberInfo\":{\"PLATFORM_VARIANT\":1,\"ECU_APP_SW_NUMBER\":\"123\"}}";
    }

    /**
     * Builds a payload in ByteBuffer's default big-endian order: a Short takes 2 bytes, an Integer
     * 4, and anything else is cast to String and written as UTF-8 with a trailing NUL. Unused
     * trailing bytes stay zero, and values that exceed size throw BufferOverflowException. For
     * example, "Ilica 1", "Zagreb" and "10000" take 8 + 7 + 6 = 21 of the 22 bytes.
     */
    private static byte[] bytes(int size, Object... values) {
        ByteBuffer b = ByteBuffer.allocate(size);
        for (Object v : values)
            if (v instanceof Short) b.putShort((Short) v);
            else if (v instanceof Integer) b.putInt((Integer) v);
            else b.put(((String) v + "\0").getBytes(StandardCharsets.UTF_8));
        return b.array();
    }

    /** The reply to the call: its header names the call; returns it positioned at the status. */
    private static ByteBuffer reply(NaviApiCommand command, byte[] payload) throws InterruptedException {
        // The header has 2 at offset 4, the command's ordinal at 8 and the 7 that call() put into
        // the outgoing packet at 12, so each reply is checked against the call that caused it.
        ByteBuffer r = call(command, payload);
        assertEquals(2, r.getInt(4));
        assertEquals(command.ordinal(), r.getInt(8));
        assertEquals(7, r.getInt(12));
        // Moving to position 16 makes the next relative getInt read the status, and later reads
        // walk through the rest of the body.
        return (ByteBuffer) r.position(16);
    }

    /** The params of the engine's last request of that function, once the engine has had it. */
    private static JSONObject engine(String function) throws Exception {
        // A one-element array is used because the lambda cannot assign a local variable. The loop
        // keeps the last match, so the newest request of that function is the one returned, and
        // await ends as soon as any such request exists.
        String[] found = new String[1];
        assertTrue(function, await(() -> {
            for (ShadowNatives.Call c : ShadowNatives.calls("processRequest"))
                if (((String) c.args[1]).contains("\"function\":\"" + function + "\""))
                    found[0] = (String) c.args[1];
            return found[0] != null;
        }));
        return new JSONObject(found[0]).getJSONObject("params");
    }

    @Test
    public void navigationApiCallsAreAnswered() throws Exception {
        connect();
        // The data configuration payload is three ints, so it fills all 12 bytes.
        assertEquals(0, reply(NaviApiCommand.eSetDataConfiguration, bytes(12, 0, 1, 20)).getInt());

        // After the status, the search reply carries a short list handle and then a short 0. The
        // engine receives street and city joined by ", " as the query, with the postal code as a
        // separate param.
        ByteBuffer search = reply(NaviApiCommand.eSEARCHDESTINATION, bytes(22, "Ilica 1", "Zagreb", "10000"));
        assertEquals(0, search.getInt());
        // The handle is kept so that eSETDESTINATION can pick from this list later, both here and
        // after the failed search.
        short searchList = search.getShort();
        assertEquals(0, search.getShort());
        assertEquals("Ilica 1, Zagreb", engine("search").getString("query"));
        assertEquals("10000", engine("search").getString("postal_code"));

        // The restaurant category reaches the engine as the category list [32,33].
        ByteBuffer pois = reply(NaviApiCommand.eGETPOILIST, bytes(16, PoiCategory.ePOI_RESTAURANTS.ordinal(), (short) 0, (short) 0, (short) 10, (short) 0, (short) 0));
        assertEquals(0, pois.getInt());
        assertEquals("[32,33]", engine("find_closest_poi").getJSONArray("categories").toString());
        assertEquals(0, reply(NaviApiCommand.eGETSAVEDDESTINATIONS, bytes(6, (short) 10, (short) 1, (short) 0)).getInt());
        assertEquals(1, engine("get_places").getInt("kind"));

        // Choosing from the search list answers 1400, while a saved destination or via point with
        // index -2 answers 1401.
        assertEquals(1400, reply(NaviApiCommand.eSETDESTINATION, bytes(4, searchList, (short) 0)).getInt());
        assertEquals(1401, reply(NaviApiCommand.eSETSAVEDDESTINATION, bytes(4, (short) -2, (short) 0)).getInt());
        assertEquals(1401, reply(NaviApiCommand.eSetSavedViaPoint, bytes(4, (short) -2, (short) 0)).getInt());

        // the engine fails the same searches now: no list, not the earlier one
        for (String function : new String[] {"search", "find_closest_poi", "get_places"})
            ShadowNatives.statuses.put(function, 1);
        // With statuses set to 1, a failed search answers status -1 and a list handle of -1.
        ByteBuffer failed = reply(NaviApiCommand.eSEARCHDESTINATION, bytes(22, "Ilica 1", "Zagreb", "10000"));
        assertEquals(-1, failed.getInt());
        assertEquals(-1, failed.getShort());
        failed = reply(NaviApiCommand.eGETPOILIST, bytes(16, PoiCategory.ePOI_RESTAURANTS.ordinal(), (short) 0, (short) 0, (short) 10, (short) 0, (short) 0));
        assertEquals(-1, failed.getInt());
        assertEquals(-1, failed.getShort());
        assertEquals(-1, reply(NaviApiCommand.eGETSAVEDDESTINATIONS, bytes(6, (short) 10, (short) 1, (short) 0)).getInt());
        // The handle from the first search now gets 1401 where it got 1400 before, so the failed
        // search took that list's place.
        assertEquals(1401, reply(NaviApiCommand.eSETDESTINATION, bytes(4, searchList, (short) 0)).getInt());

        // The unit's 14 reaches the engine as avoid_mask 13, so the value is translated rather
        // than passed through.
        assertEquals(0, reply(NaviApiCommand.eSETROUTEPREFERENCE, bytes(4, 14)).getInt());
        assertEquals(13, engine("set_route_settings").getInt("avoid_mask"));
        // The preference read back is 0, not the 14 just set.
        ByteBuffer pref = reply(NaviApiCommand.eGETROUTEPREFERENCE, new byte[0]);
        assertEquals(0, pref.getInt());
        assertEquals(0, pref.getInt());

        assertEquals(0, reply(NaviApiCommand.eSTARTGUIDANCE, bytes(4, (short) 1000, (short) 0)).getInt());
        ByteBuffer list = reply(NaviApiCommand.eGETMANEUVERLIST, new byte[0]);
        assertEquals(0, list.getInt());
        assertEquals(0, list.getInt());
        // Asking for the maneuver list makes the app request get_advice_list from the engine with
        // max 100.
        assertEquals(100, engine("get_advice_list").getInt("max"));
        ByteBuffer maneuvers = reply(NaviApiCommand.eGETMANEUVERLISTELEMENTS, bytes(8, 5, 0));
        assertEquals(0, maneuvers.getInt());
        assertEquals(0, maneuvers.getInt());
        // Stopping guidance reaches the engine as end_navigation.
        assertEquals(0, reply(NaviApiCommand.eSTOPGUIDANCE, new byte[0]).getInt());
        assertNotNull(engine("end_navigation"));

        // Disabling turn-by-turn prompts with 0 reaches the engine as set_mute with mute true.
        assertEquals(0, reply(NaviApiCommand.eEnableTBTVoicePrompt, bytes(4, 0)).getInt());
        assertTrue(engine("set_mute").getBoolean("mute"));
        // A map zoom call with a one-byte payload is answered -1.
        assertEquals(-1, reply(NaviApiCommand.eMAPZOOM, new byte[] {3}).getInt());

        // The 17-character code plus its NUL fills the 18 bytes. The reply carries status 0 and
        // then 2, and a separate eUpdateAuthResult packet with 0 at offset 16 follows on std.
        ByteBuffer auth = reply(NaviApiCommand.eauthenticateClient, bytes(18, "WVWZZZ1JZXW000001"));
        assertEquals(0, auth.getInt());
        assertEquals(2, auth.getInt());
        ByteBuffer result = next(STD);
        assertEquals(CallbackCommand.eUpdateAuthResult.ordinal(), result.getInt(8));
        assertEquals(0, result.getInt(16));
        assertEquals("WVWZZZ1JZXW000001", engine("register_activation_code").getString("code"));
    }

    /**
     * A map frame has the eUPDATEMAP ordinal at offset 8 and its data length at 16, and the whole
     * packet is 20 bytes longer than that data. The method returns the data length.
     */
    private static int frameSize() throws InterruptedException {
        ByteBuffer frame = next(BULK);
        assertEquals(CallbackCommand.eUPDATEMAP.ordinal(), frame.getInt(8));
        assertEquals(frame.capacity() - 20, frame.getInt(16));
        return frame.getInt(16);
    }

    @Test
    public void unitGoneWithoutAWordIsDisconnected() throws Exception {
        connect();
        // The link is read through reflection while it is still active, so it can be checked after
        // CarLinks drops it.
        ICarLink harman = ReflectionHelpers.getField(CarLinks.getInstance(), "active");
        // The test waits for the link's first engine request, so the link is fully up before
        // remoteInfo disappears. Clearing remoteInfo with no disconnect message still ends the
        // link.
        assertNotNull(engine("get_final_destination"));
        unit.remoteInfo = null;
        assertTrue(await(() -> !CarLinks.isActive()));
        assertFalse(harman.isConnected());
    }

    @Test
    public void levelAUnitStartsNavigationOnceItSetsADestination() throws Exception {
        // Variant 0 replaces setUp's 1 before connect, so the unit is classified differently.
        unit.remoteInfo = "{\"PartNumberInfo\":{\"PLATFORM_VARIANT\":0,\"ECU_APP_SW_NUMBER\":\"123\"}}";
        connect();
        assertNotNull(engine("get_final_destination")); // none yet
        ShadowNatives.results.put("search", new JSONObject("{\"places\":[{\"name\":\"Ilica 1\"}]}"));
        ByteBuffer search = reply(NaviApiCommand.eSEARCHDESTINATION, bytes(22, "Ilica 1", "Zagreb", "10000"));
        assertEquals(0, search.getInt());
        assertEquals(0, reply(NaviApiCommand.eSETDESTINATION, bytes(4, search.getShort(), (short) 0)).getInt());
        assertEquals("Ilica 1", engine("add_destination").getJSONObject("place").getString("name"));
        assertNotNull(engine("start_navigation"));
    }

    @Test
    public void mapUpdatesSendFramesOfTheUnitsSizeAndStop() throws Exception {
        connect();
        // Version info is sent before the map is started. Its string plus NUL fills the 9 bytes.
        unit.write(STD, HeadUnit.packet(NaviApiCommand.eVersionInfo.ordinal(), 7, bytes(9, "20170113")));
        // 16-bit pixels at 40x30, 10 fps
        assertEquals(0, reply(NaviApiCommand.eSTARTMAPUPDATE, bytes(10, (short) 0x0202, (short) 0, (short) 10, (short) 40, (short) 30)).getInt());
        // Each 16-bit frame at 40x30 is 40 * 30 * 2 = 2400 bytes.
        for (int i = 0; i < 10; i++)
            assertEquals(40 * 30 * 2, frameSize());
        // After ten frames and a second of idling, nothing more arrives, so frames wait for an
        // ack.
        idle(1000);
        assertNull("ten frames wait for the unit's ack", unit.poll(BULK));
        // An ack whose single byte is 10 lets one more frame out. The same packet is written again
        // after the restart.
        byte[] ack = HeadUnit.packet(NaviApiCommand.eAckForMapFrame.ordinal(), 7, new byte[] {10});
        unit.write(STD, ack);
        assertEquals(40 * 30 * 2, frameSize());

        assertEquals(0, reply(NaviApiCommand.eSTOPMAPUPDATE, new byte[0]).getInt());
        // 32-bit pixels at the fixed 320x240
        assertEquals(0, reply(NaviApiCommand.eSTARTMAPUPDATE, bytes(10, (short) 0x0412, (short) 0, (short) 10, (short) 0, (short) 0)).getInt());
        unit.write(STD, ack);
        while (frameSize() != 320 * 240 * 4) ;
        // After the stop, frames already queued are drained, and another second of idling must
        // bring no new frame.
        assertEquals(0, reply(NaviApiCommand.eSTOPMAPUPDATE, new byte[0]).getInt());
        idle(1000);
        while (unit.poll(BULK) != null) ;
        idle(1000);
        assertNull(unit.poll(BULK));
    }

    @Test
    public void mapStartAfterARefusedColourFormatSendsFrames() throws Exception {
        connect();
        unit.write(STD, HeadUnit.packet(NaviApiCommand.eVersionInfo.ordinal(), 7, bytes(9, "20170113")));
        // Format 0x0802 is refused with status 3. The following start with 0x0202 must still
        // produce 2400-byte frames.
        assertEquals(3, reply(NaviApiCommand.eSTARTMAPUPDATE, bytes(10, (short) 0x0802, (short) 0, (short) 10, (short) 40, (short) 30)).getInt());
        assertEquals(0, reply(NaviApiCommand.eSTARTMAPUPDATE, bytes(10, (short) 0x0202, (short) 0, (short) 10, (short) 40, (short) 30)).getInt());
        assertEquals(40 * 30 * 2, frameSize());
    }

    @Test
    public void advicesReachTheUnitAsGuidance() throws Exception {
        connect();
        reply(NaviApiCommand.eSTARTGUIDANCE, bytes(4, (short) 0, (short) 1));
        // A route notification with is_active true comes first, then an advice of type 3, which
        // goes out as eTurnRight.
        engineNotifies(1, new JSONObject().put("is_active", true));
        engineNotifies(2, new JSONObject().put("advice_type", 3).put("dtg", 500).put("advice_text", "Turn right")
                .put("current_street_name", "Ilica").put("next_street_name", "Vlaška")
                .put("route", new JSONObject().put("dtg_to_next", 1200).put("ttg_to_next", 5000)));

        // The guidance packet holds the maneuver at 16, dtg 500 at 20, dtg_to_next 1200 at 24 and
        // shorts at 28 and 30. From offset 36 come NUL-terminated strings: the current street, the
        // next street, then the advice text.
        ByteBuffer g = next(STD);
        assertEquals(CallbackCommand.eUPDATEROUTEGUIDANCE.ordinal(), g.getInt(8));
        assertEquals(ManeuverType.eTurnRight.ordinal(), g.getInt(16));
        assertEquals(500, g.getInt(20));
        assertEquals(1200, g.getInt(24));
        assertEquals(1, g.getShort(28));
        assertEquals(1400, g.getShort(30));
        assertEquals("Ilica\0Vlaška\0Turn right\0", new String(g.array(), 36, g.capacity() - 36, StandardCharsets.UTF_8));

        idle(2000);
        // A position notification with quality 3 arrives as eUpdateGPSStatus with 3 at offset 16.
        engineNotifies(16, new JSONObject().put("quality", 3));
        ByteBuffer gps = next(STD);
        assertEquals(CallbackCommand.eUpdateGPSStatus.ordinal(), gps.getInt(8));
        assertEquals(3, gps.getShort(16));

        // A route that is no longer active but completed produces a guidance packet with
        // eDestinationReached.
        engineNotifies(1, new JSONObject().put("is_active", false).put("is_completed", true));
        assertEquals(ManeuverType.eDestinationReached.ordinal(), next(STD).getInt(16));
    }

    @Test
    public void voicePromptReachesTheUnitAsAudio() throws Exception {
        connect();
        assertEquals(0, reply(NaviApiCommand.eRequestPCMAudio, new byte[] {1}).getInt());
        // The engine's callback object is the one the app passed to initWrapper. Calling its audio
        // methods plays the engine's part: create a 16 kHz mono 16-bit track, play it, write to it
        // and stop it.
        Callback engineCallback = (Callback) ShadowNatives.wrapper;
        Object track = engineCallback.audioCreate(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        byte[] pcm = {1, 2, 3, 4, 5, 6};

        engineCallback.audioPlay(track);
        assertEquals(pcm.length, engineCallback.audioWrite(track, pcm));
        engineCallback.audioStop(track);

        // The prompt's length is at offset 16 and its samples start at 20, so pcm[5] is found at
        // 20 + 5 = 25.
        ByteBuffer audio = next(STD);
        assertEquals(CallbackCommand.eUpdateAudioPrompt.ordinal(), audio.getInt(8));
        assertEquals(pcm.length, audio.getInt(16));
        assertEquals(pcm[5], audio.get(25));
    }
}
