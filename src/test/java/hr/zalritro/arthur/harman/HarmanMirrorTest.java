/*
 * Drives the app through a mirroring session with the head unit, reached through FreshApp's unit
 * helper. A text request names the stream, info and data channels, and the tests then write bytes
 * into those channels and read back what the app writes. A pass-through encoder and the native
 * call log in ShadowNatives let each test check exact packets and native calls. Every test resets
 * that log and the MirroringController singleton first, so no session carries over. Most tests
 * start with mirror(), and the helpers encode(), touch(), command() and navigationStatus() build
 * or parse the packet layouts the app uses.
 */
package hr.zalritro.arthur.harman;

import static hr.zalritro.arthur.harman.FreshApp.*;
import static org.junit.Assert.*;

import android.graphics.Point;
import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Display;
import android.view.Surface;

import app.taltevio.MirroringController;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import hts.HeadUnit;
import navtypes.CallbackCommand;
import navtypes.NaviApiCommand;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Mirror mode of the Harman head unit: screen, touch, car data and sound, driven by the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class HarmanMirrorTest {
    /**
     * Channel numbers the app is told to use in Req_Mirroring, in the order stream, info, data.
     * The tests then write to and read from the unit's channels by these same numbers.
     */
    static final int STREAM = 21, INFO = 22, DATA = 23;

    @Before
    public void setUp() {
        ShadowNatives.reset();
        // Clearing the singleton makes getInstance() and the reflection reads below return the
        // session this test starts, not one left over from an earlier test.
        ReflectionHelpers.setStaticField(MirroringController.class, "instance", null);
        // Mirroring needs overlay permission; withoutDrawOverlaysPermissionMirroringIsRefused
        // turns it off again.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers a video/avc encoder with 1024-byte buffers whose codec copies input straight
        // to output. An encoded frame therefore carries exactly the bytes queued, which every
        // frame assertion relies on.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    /** The unit asks for the phone's screen: 800x480 at 160 dpi, 16 kHz sound, separated packets (multi-profile 1). */
    static void mirror() throws Exception {
        mirror("16");
    }

    /** The same with the given sound format (SConnect type). */
    static void mirror(String audio) throws Exception {
        start();
        // The data channel id follows the sound format, then the remaining numbers up to the final
        // multi-profile 1. The refusal tests send shorter requests that stop earlier.
        unit.send("Req_Mirroring,NaviService," + STREAM + "," + INFO + ",800,480,160," + audio + "," + DATA + ",2000000,20,1,0,0,0,0,0,1");
        // Answer 1 means an accepted request and is waited for up to 3000. The other tests expect
        // 2 when overlay permission is missing and -2 when the encoder fails.
        assertNotNull(unit.awaitReceived("Resp_Mirroring,NaviService,1", 3000));
        idle(100);
    }

    /**
     * Assumes the newest dialog is the mirroring presentation. After a restart it is the new
     * dialog, which mirroringAgainAfterStop... relies on to tell the two sessions apart.
     */
    static ExternalPresentation presentation() {
        return (ExternalPresentation) ShadowDialog.getLatestDialog();
    }

    /**
     * Copies only the unread bytes, from position to limit, of an array-backed buffer. For
     * example, after prompt.position(9) it returns the PCM that follows the 1-byte tag and two
     * 4-byte ints.
     */
    static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOfRange(b.array(), b.position(), b.limit());
    }

    /** A generic command of the unit on the data channel. */
    static void command(int id, byte[] body) {
        // Big-endian id, then the body. For example, command(550, empty) yields the 4 bytes 00 00
        // 02 26.
        byte[] payload = ByteBuffer.allocate(4 + body.length).putInt(id).put(body).array();
        // Wrapped as a generic API packet, the form in which the app reads generic commands on the
        // data channel.
        unit.write(DATA, HeadUnit.packet(NaviApiCommand.eGenericApi.ordinal(), 5, payload));
    }

    @Test
    public void mirroringStartsThePresentationAndIsAnswered() throws Exception {
        mirror();

        Display display = presentation().getDisplay();
        assertTrue(presentation().isShowing());
        Point size = new Point();
        display.getRealSize(size);
        assertEquals(new Point(800, 480), size);
        assertTrue(CarLinks.isActive());
        // Native car state is set to (1, 1) once mirroring is up; stopEndsMirroring expects (1, 0)
        // after the stop.
        assertArrayEquals(new Object[] {1, 1}, ShadowNatives.last("carStateChanged").args);
        // The wait is 0, so the sound format must already have reached the unit by the time
        // mirror() returned.
        assertNotNull(unit.awaitReceived("Set_Audio_Format,16", 0));
    }

    @Test
    public void withoutDrawOverlaysPermissionMirroringIsRefused() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        // The request ends right after the sound format, and the missing permission must be
        // answered with 2.
        unit.send("Req_Mirroring,NaviService," + STREAM + "," + INFO + ",800,480,160,16");
        assertNotNull(unit.awaitReceived("Resp_Mirroring,NaviService,2", 3000));
        assertFalse(CarLinks.isActive());
    }

    @Test
    public void encoderRefusingTheFormatLeavesNoConnectionBehind() throws Exception {
        // Registered after setUp's pass-through encoder for the same type. Configuring it throws,
        // so the session cannot set up its encoder.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("format refused");
            }
        }));
        start();
        unit.send("Req_Mirroring,NaviService," + STREAM + "," + INFO + ",800,480,160,16," + DATA);
        assertNotNull(unit.awaitReceived("Resp_Mirroring,NaviService,-2", 3000));

        // A later remote client connection on the other channels is still answered with 1. This
        // shows the failed mirroring attempt left nothing in its way.
        unit.send("Req_Remote_Client_Con,NaviService," + STD + "," + BULK);
        assertNotNull(unit.awaitReceived("Resp_Remote_Client_Con,NaviService,1", 3000));
    }

    @Test
    public void encodedFramesGoOutOnTheBulkChannelKeyFramesAfterTheCodecConfig() throws Exception {
        mirror();
        // Reads the session's encoder, and the callback the controller registered on it, by
        // reflection so the test can raise encoder events by hand.
        MediaCodec encoder = ReflectionHelpers.getField(MirroringController.getInstance(), "encoder");
        MediaCodec.Callback events = ReflectionHelpers.getField(encoder, "mCallback");
        // The encoder reports its SPS/PPS, then encodes what the virtual display shows (its surface is not emulated).
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 800, 480);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 9}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, 8}));
        // The codec config is delivered before any frame, because the app places it ahead of key
        // frames.
        events.onOutputFormatChanged(encoder, format);

        for (int flags : new int[] {MediaCodec.BUFFER_FLAG_KEY_FRAME, 0}) {
            // The fifth byte differs between the key frame and the other frame, so a mix-up
            // between them would show.
            byte[] frame = {0, 0, 0, 1, (byte) (flags != 0 ? 0x65 : 0x41), 1, 2, 3};
            byte[] packet = encode(frame, flags);
            // Expected layout: tag 0x0A, then a 4-byte length of everything after this 5-byte
            // header, then the 12 config bytes (key frames only), then the frame. The length is
            // therefore 20 for the key frame (12 + 8) and 8 for the other frame.
            ByteBuffer expected = ByteBuffer.allocate(packet.length).put((byte) 0x0A).putInt(packet.length - 5);
            if (flags != 0)
                expected.put(new byte[] {0, 0, 0, 1, 0x67, 9, 0, 0, 0, 1, 0x68, 8});
            assertArrayEquals(expected.put(frame).array(), packet);
        }
    }

    /** The encoder of the running session encodes a frame; the packet that goes out on the info channel. */
    static byte[] encode(byte[] frame, int flags) throws InterruptedException {
        MediaCodec encoder = ReflectionHelpers.getField(MirroringController.getInstance(), "encoder");
        int in = encoder.dequeueInputBuffer(0);
        encoder.getInputBuffer(in).put(frame);
        encoder.queueInputBuffer(in, 0, frame.length, 0, flags);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        while ((out = encoder.dequeueOutputBuffer(info, 0)) < 0) ;
        // Hands the output to the controller's own callback, as a running codec would, so the app
        // builds and sends its packet. The packet is then taken from the info channel.
        ReflectionHelpers.<MediaCodec.Callback>getField(encoder, "mCallback").onOutputBufferAvailable(encoder, out, info);
        return bytes(next(INFO));
    }

    static byte[] touch(int x, int y, int action, int pointer) {
        // Builds 12 big-endian bytes: x and y as shorts, then action and pointer id as ints. For
        // example, touch(100, 200, 0, 0) is pointer 0 going down at (100, 200).
        return ByteBuffer.allocate(12).putShort((short) x).putShort((short) y).putInt(action).putInt(pointer).array();
    }

    @Test
    public void touchRecordsBecomeMotionEventsOnThePresentation() throws Exception {
        mirror();
        AppGLDialogView view = ReflectionHelpers.getField(presentation(), "mView");
        view.surfaceChanged(view.getHolder(), 0, 800, 480); // the virtual display's surface reaches the car screen

        unit.write(STREAM, touch(100, 200, 0, 0));
        // The record is handled asynchronously, so the test waits for the native call count
        // instead of checking at once.
        assertTrue(await(() -> ShadowNatives.calls("touchEvent").size() == 1));
        Object[] down = ShadowNatives.last("touchEvent").args; // screen, time, pointers, ids, x, y, pointers down
        assertEquals(1, down[2]);
        // Coordinates reach the native layer multiplied by 256, so 100 becomes 25600.
        assertEquals(100 * 256, ((int[]) down[4])[0]);
        assertEquals(200 * 256, ((int[]) down[5])[0]);
        assertEquals(1, down[6]);

        unit.write(STREAM, touch(300, 50, 0, 1));
        assertTrue(await(() -> ShadowNatives.calls("touchEvent").size() == 2));
        Object[] second = ShadowNatives.last("touchEvent").args;
        assertEquals(2, second[2]);
        assertEquals(1L, ((long[]) second[3])[1]);
        assertEquals(300 * 256, ((int[]) second[4])[1]);
        assertEquals(50 * 256, ((int[]) second[5])[1]);
        // Pointers down is 3 while pointers 0 and 1 are pressed, and 1 once only pointer 0
        // remains. This is consistent with one bit per pointer id.
        assertEquals(3, second[6]);

        unit.write(STREAM, touch(300, 50, 1, 1));
        assertTrue(await(() -> ShadowNatives.calls("touchEvent").size() == 3));
        assertEquals("pointer 1 lifted, 0 still down", 1, ShadowNatives.last("touchEvent").args[6]);
    }

    @Test
    public void gnssFixBecomesTheExternalLocation() throws Exception {
        mirror();
        byte[] fix = new JSONObject().put("TimeStamp", 1700000000000L).put("Latitude", 45.81).put("Longitude", 15.98)
                .put("Altitude", 120).put("Speed", 13.5).put("Heading", 90).put("Accuracy", 4).put("DataValidity", 119)
                .toString().getBytes(StandardCharsets.UTF_8);

        // The body of command 530 is the JSON length as an int, followed by the UTF-8 JSON.
        command(530, ByteBuffer.allocate(4 + fix.length).putInt(fix.length).put(fix).array());

        assertTrue(await(() -> Plugins.getInstance().getLocation() != null));
        Location location = Plugins.getInstance().getLocation();
        assertEquals(45.81, location.getLatitude(), 1e-9);
        assertEquals(15.98, location.getLongitude(), 1e-9);
        assertEquals(13.5, location.getSpeed(), 1e-6);
        assertEquals(1700000000000L, location.getTime());

        // the unit's clock: 2024-03-15 12:30:00.250 UTC, time valid (month 1-12)
        command(570, ByteBuffer.allocate(26).putLong(0).putShort((short) 2024).put(new byte[] {3, 15, 12, 30, 0})
                .putShort((short) 250).putInt(0).put((byte) 0).putInt(3).array());
        // Waits on the Location object fetched before, so the clock command must update that same
        // object's time in place.
        assertTrue(await(() -> location.getTime() != 1700000000000L));
        assertEquals(Instant.parse("2024-03-15T12:30:00.250Z").toEpochMilli(), location.getTime());
    }

    /** The navigation status in the app's next packet on the data channel, a generic notification after the service name. */
    static int navigationStatus() throws Exception {
        // Offsets are absolute, because getInt(index) ignores the position: the command ordinal is
        // at 38, the id 1450 at 46 and the status byte at 50.
        ByteBuffer packet = next(DATA);
        assertEquals(CallbackCommand.ePostGenericNotification.ordinal(), packet.getInt(38));
        assertEquals(1450, packet.getInt(46));
        return packet.get(50);
    }

    @Test
    public void navigationStatusGoesOutOnStartRouteChangesAndRequest() throws Exception {
        mirror();
        assertEquals("as the engine tells it when mirroring starts", 0, navigationStatus());

        engineNotifies(1, new JSONObject().put("is_active", true));
        assertEquals(1, navigationStatus());

        // Command 550 with an empty body asks for the status again. The answer repeats 1, the last
        // state the engine reported.
        command(550, new byte[0]);
        assertEquals(1, navigationStatus());
    }

    @Test
    public void promptPcmReachesTheUnitBetweenRequestAndRelease() throws Exception {
        mirror();
        // The resampling format (16, 16000, 1) matches the 32000 bytes per second used below:
        // 16000 samples of 2 bytes on one channel.
        assertArrayEquals(new Object[] {16, 16000, 1}, ShadowNatives.last("setResamplingFormat").args);
        byte[] pcm = new byte[32000]; // one second of 16 kHz mono
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) i;

        Plugins audio = Plugins.getInstance();
        // Returns 2 here and 1 with sound format 0 (see withoutUnitSoundPromptsStayOnThePhone), so
        // the value tells where the prompt will play.
        assertEquals(2, audio.requestFocus());
        assertTrue(audio.audioData(pcm, 0, pcm.length));
        // Packets are read only after release, so the test relies on the channel keeping them in
        // order.
        audio.abandonFocus();

        // Order on the stream channel: a single byte 10 on focus, one 0x0D packet per audioData
        // call (tag, int -1, int length, then the PCM), and a single byte 11 on release.
        assertArrayEquals(new byte[] {10}, bytes(next(STREAM)));
        ByteBuffer prompt = next(STREAM);
        assertEquals(0x0D, prompt.get());
        assertEquals(-1, prompt.getInt());
        assertEquals(pcm.length, prompt.getInt());
        assertArrayEquals(pcm, bytes(prompt));
        assertArrayEquals(new byte[] {11}, bytes(next(STREAM)));

        // the next prompt, one second then half a second, each at the start of a longer buffer
        assertEquals(2, audio.requestFocus());
        // Both buffers are longer than the length passed in, so only the first 32000 and 16000
        // bytes may go out.
        assertTrue(audio.audioData(Arrays.copyOf(pcm, 40000), 0, 32000));
        assertTrue(audio.audioData(Arrays.copyOf(pcm, 20000), 0, 16000));
        audio.abandonFocus();

        assertArrayEquals(new byte[] {10}, bytes(next(STREAM)));
        for (int len : new int[] {32000, 16000}) {
            prompt = next(STREAM);
            // Skips the 9-byte header: the tag byte and two ints.
            prompt.position(9);
            assertArrayEquals(Arrays.copyOf(pcm, len), bytes(prompt));
        }
        assertArrayEquals(new byte[] {11}, bytes(next(STREAM)));
    }

    @Test
    public void withoutUnitSoundPromptsStayOnThePhone() throws Exception {
        // Requests sound format 0.
        mirror("0");

        Plugins audio = Plugins.getInstance();
        assertEquals(1, audio.requestFocus());
        audio.abandonFocus();

        // Focus bytes 10 and 11 still go out, but with no prompt packet between them.
        assertArrayEquals(new byte[] {10}, bytes(next(STREAM)));
        assertArrayEquals(new byte[] {11}, bytes(next(STREAM)));
    }

    @Test
    public void commandCutOffByTheDataChannelClosingIsNotTaken() throws Exception {
        mirror();
        // Drains the status packet sent at start, so the poll below sees only what the cut-off
        // command would produce.
        navigationStatus();
        byte[] packet = HeadUnit.packet(NaviApiCommand.eGenericApi.ordinal(), 5, ByteBuffer.allocate(4).putInt(550).array());

        // Only 18 bytes of the packet arrive before the channel closes.
        unit.write(DATA, Arrays.copyOf(packet, 18));
        unit.close(DATA);

        assertNotNull(unit.awaitReceived("Discon_Mirroring", 3000));
        // No status answer is sent, because a request 550 that was only partly read must not be
        // acted on.
        assertNull(unit.poll(DATA));
    }

    @Test
    public void stopEndsMirroring() throws Exception {
        mirror();
        unit.send("Stop_mirroring,NaviService," + STREAM);

        assertNotNull(unit.awaitReceived("Discon_Mirroring", 3000));
        assertTrue(await(() -> !CarLinks.isActive()));
        assertArrayEquals(new Object[] {1, 0}, ShadowNatives.last("carStateChanged").args);
        // the stream and data readers end too, each telling the unit once more
        assertTrue(await(() -> count("Discon_Mirroring") == 3));
    }

    @Test
    public void mirroringAgainAfterStopShowsTheScreenAndSendsFramesAgain() throws Exception {
        mirror();
        ExternalPresentation first = presentation();
        unit.send("Stop_mirroring,NaviService," + STREAM);
        // Waits for all three Discon_Mirroring messages so the old session's readers have ended
        // before the new request goes out.
        assertTrue(await(() -> count("Discon_Mirroring") == 3));
        idle(100);
        assertFalse(first.isShowing());

        unit.send("Req_Mirroring,NaviService," + STREAM + "," + INFO + ",800,480,160,16," + DATA + ",2000000,20,1,0,0,0,0,0,1");
        // A second accepted answer and a different presentation together mark the new session.
        // presentation() keeps returning the old dialog until the new one exists.
        assertTrue(await(() -> count("Resp_Mirroring,NaviService,1") == 2 && presentation() != first));
        assertTrue(presentation().isShowing());
        assertTrue(await(CarLinks::isActive));
        byte[] frame = {0, 0, 0, 1, 0x41, 4};
        // Bytes 5 to 10 of the packet: after the 5-byte header comes the frame with no config
        // prefix, since it is not a key frame.
        assertArrayEquals(frame, Arrays.copyOfRange(encode(frame, 0), 5, 11));
    }
}
