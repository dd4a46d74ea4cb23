/*
 * Streams the content of a virtual display as AVC video to a connection, and feeds remote touches
 * back into it. start() builds an encoder whose input surface backs a virtual display. The
 * encoder's asynchronous callback frames each output packet, optionally with a one-byte marker and
 * a four-byte length, and writes it to the Connection. startPresentation() then shows a
 * Presentation subclass on that display from the UI thread, and a check two seconds later restarts
 * it when too many tiny packets suggest a blank screen. The callback thread, the UI thread and
 * touch callers share presentation, staticFrameCount and restarting, and start() must succeed
 * before startPresentation() can show anything.
 */
package app.taltevio;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import app.exception.CodedException;
import app.exception.InvalidPresentationException;
import app.exception.WrappedException;
import app.model.EncodeSettings;
import app.model.HeadUnitMeta;
import app.model.MirroringMetaInfo;
import app.util.DeviceUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class is the core mirroring class, its purpose is to take input from a Connection Server object,
 * and then extract relevant information in order to create a MediaCodec object, a virtual display, a
 * presentation and a surface. It then feeds the data read from the MediaCodec object to the connection
 * object so that it may be transmitted.
 */

public class MirroringController
{
    /**
     * Log tag for this class's messages.
     */
    private static final String CTaltevioMirroring = "CTaltevioMirroring";

    /**
     * Lazily created by getInstance() and reused across sessions, so start() first releases
     * whatever the previous session left.
     */
    private static MirroringController instance;

    /**
     * Set from the effective fps in start() and returned by getFrameRate(); it is 20 until the
     * first start().
     */
    private int frameRate = 20;
    /**
     * Volatile because it is assigned on the UI thread but read by cleanUp() and sendTouchEvent()
     * on other threads.
     */
    private volatile Presentation presentation;
    /**
     * Created in start(), where its input surface becomes the virtual display's target; it is
     * stopped and released only in cleanUp(), or released early when configuration or surface
     * creation fails.
     */
    private MediaCodec encoder;
    /**
     * Codec specific data taken from the encoder's output format; while it is null, key frames go
     * out without it.
     */
    private byte[] codecConfig = null;
    private Surface inputSurface;
    /**
     * Maps a pointer id (boxed Integer) to its last position as a "x$y" string; cleanUp() swaps in
     * a new empty map.
     */
    private HashMap touchEvents = new HashMap();
    private VirtualDisplay virtualDisplay;
    /**
     * Sink for encoded packets; writeBulk() returning -1 ends the session.
     */
    private Connection connection;
    /**
     * Set by startPresentation() once creation is posted; sendTouchEvent() reads isEmulate() from
     * it to choose how events are delivered.
     */
    private MirroringMetaInfo metaInfo;
    /**
     * Its isMirroring() result gates startPresentation().
     */
    private ConnectionServer connServer;
    /**
     * When true, each packet is prefixed with a 0x0A byte and a four-byte big-endian length.
     */
    private boolean useSeparator;

    // static screen frame count
    private int staticFrameCount;

    /**
     * Activity whose UI thread creates and cancels presentations; it is set by
     * startPresentation(), and cleanUp() uses it only when a presentation exists.
     */
    private Activity ownerActivity;

    /**
     * True from a black-screen restart until the next start(); while it is true, small packets
     * aren't counted and no further restart is tried.
     */
    private boolean restarting;

    /**
     * Meta info from the latest startPresentation() call, kept even when that call returns false,
     * so the black-screen check can restart with it.
     */
    private MirroringMetaInfo pendingMetaInfo;

    /**
     * Private so that instances come only from getInstance().
     */
    private MirroringController()
    {
    }

    /**
     * Releases all resources related to this object. Each channel reader that ends stops
     * mirroring, so this can run on several threads at once.
     */
    private synchronized void cleanUp()
    {
        // Reset first so a pending black-screen check sees no counts from the ended session.
        staticFrameCount = 0;
        if(presentation != null) {
            Log.d("CTaltevioMirroring", "*******#******Cancelling Presentation. IsShowing: " + presentation.isShowing());
            // A Presentation is a dialog, so it is cancelled on the UI thread. The field stays
            // non-null until that runnable runs, so a second clean up before then posts a second
            // one, which finds nothing left to cancel.
            ownerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (presentation == null)
                        return;
                    presentation.cancel();
                    presentation = null;
                    Log.d(CTaltevioMirroring, "*************Released Presentation");
                }
            });
        }
        // The virtual display is released before the surface it renders into, and the surface
        // before the encoder that created it, so producers go before their consumers.
        if (virtualDisplay != null)
        {
            virtualDisplay.release();
            virtualDisplay = null;
            Log.d( CTaltevioMirroring, "*************Released VD");
        }
        if (inputSurface != null)
        {
            inputSurface.release();
            inputSurface = null;
            Log.d( CTaltevioMirroring, "*************Released Surface" );
        }
        if (encoder != null)
        {
            // The encoder is stopped before it is released; after that no more output callbacks
            // arrive for it.
            encoder.stop();
            encoder.release();
            encoder = null;
            Log.d( CTaltevioMirroring, "*************Released Encoder" );
        }
        // Connection, server and meta info are only dropped here, not closed.
        if(connection!=null)
        {
            connection=null;
            Log.d( CTaltevioMirroring, "*************Released connection" );
        }
        if(connServer!=null)
        {
            connServer=null;
            Log.d( CTaltevioMirroring, "*************Released conn server" );
        }

        if(metaInfo!=null)
        {
            metaInfo=null;
            Log.d( CTaltevioMirroring, "*************Released meta data" );
        }
        // A fresh map drops any pointers still stored as down from the ended session.
        if(touchEvents!=null)
        {
            touchEvents=null;
            touchEvents = new HashMap();
            Log.d( CTaltevioMirroring, "*************Cleared touch events map" );
        }

        Log.d(CTaltevioMirroring, "Completed SmartlinkTransmittor clean up");
    }

    /**
     * Returns the single instance of this class, creating it on first use.
     * @return the shared MirroringController object, which is set up with start()
     */
    public static MirroringController getInstance()
    {
        if (instance == null)
        {
            Log.d(CTaltevioMirroring, "mTaltevioMirroring instance created");
            instance = new MirroringController();
        }
        return instance;
    }

    /**
     * Installs the asynchronous handler that turns each encoded packet into one framed write on
     * the connection. start() calls it after configuring the encoder and before starting it, and
     * it resets the small-packet counter for the new session.
     */
    private void registerCodecCallback() {

        staticFrameCount = 0;

        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                // Don't do anything, nothing will come here
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                try {
                    // sanity checks
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    // Nothing to copy, so the callback returns without writing.
                    if(outputBuffer == null)
                        return;

                    // Empty packets go straight back to the codec, so nothing is written and the
                    // small-packet counter doesn't move.
                    if(info.size == 0) {
                        codec.releaseOutputBuffer(index, false);
                        return;
                    }

                    byte data[];

                    // number of bytes to jump from the beginning
                    int offset = 5;

                    // set to true when the packet is a key frame; the codec specific data is put in front of it
                    boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                    // For a key frame with CSD known, the CSD goes first. For info.size 1000 and
                    // 30 bytes of CSD, newSize is 1030. With a separator, data is 1035 bytes:
                    // 0x0A, length 1030, CSD at 5..34, frame from 35. Without one, data is 1030
                    // bytes with the frame starting at 30.
                    if(keyFrame && codecConfig != null) {

                        Log.d(CTaltevioMirroring, "onOutputBufferAvailable: ADDED CSD");

                        // add CSD
                        int newSize = info.size + codecConfig.length;

                        if(useSeparator) {
                            // add the separator and size info
                            data = new byte[newSize + 5];
                            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                            // One marker byte, then putInt writes the length as four big-endian
                            // bytes; the length counts CSD plus frame but not these five header
                            // bytes.
                            byteBuffer.put((byte)0xA);

                            // size
                            byteBuffer.putInt(newSize);

                            byteBuffer.put(codecConfig);
                            offset = 5 + codecConfig.length;
                        } else {
                            // no separators required
                            data = new byte[newSize];
                            System.arraycopy(codecConfig, 0, data, 0, codecConfig.length);
                            offset = codecConfig.length;
                        }

                    } else {
                        // For other packets with info.size 1000: with a separator, data is 1005
                        // bytes and the frame starts at the initial offset of 5; without one, data
                        // is 1000 bytes starting at 0.
                        if(useSeparator) {
                            // add the separator and size
                            data = new byte[5 + info.size];
                            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                            byteBuffer.put((byte)0xA);

                            // size
                            byteBuffer.putInt(info.size);
                        } else {
                            // no separator required
                            data = new byte[info.size];
                            offset = 0;
                        }
                    }

                    // Read the encoded bytes from the MediaCodec buffer into the data array
                    outputBuffer.position(info.offset);
                    // Position and limit bound the buffer to the valid bytes, so get() copies
                    // exactly info.size of them into data at offset; in every branch data was
                    // sized so that offset plus info.size equals its length.
                    outputBuffer.limit(info.offset + info.size);
                    outputBuffer.get(data, offset, info.size);

                    Timestamp sendStartTimeStamp = new Timestamp(new Date().getTime());

                    Log.d(CTaltevioMirroring, "Sending at - " + sendStartTimeStamp + " --**##- " + data.length + "  bytes");
                    // n is what writeBulk reports for the whole framed packet; -1 is taken as the
                    // end of the session.
                    int n   = connection.writeBulk(data, data.length);

                    Timestamp sendEndTimeStamp = new Timestamp(new Date().getTime());

                    Log.d(CTaltevioMirroring, "Write returned at " + sendEndTimeStamp + "--**#--" + n + " bytes were sent");

                    // On a failed write, the encoder is told its input has ended and the whole
                    // session is released from this codec callback thread.
                    if( -1 == n) {
                        encoder.signalEndOfInputStream();
                        cleanUp();
                        return; // the output buffer went with the released encoder
                    } else if(!restarting &&  data.length <= 40) {
                        // either in black screen or static screen
                        if(staticFrameCount == Integer.MAX_VALUE) {
                            staticFrameCount = 0; // in case we reach the max limit, revert back to 0.
                        }
                        // Packets of at most 40 bytes, framing included, feed the black-screen
                        // check in startPresentation(). The count only grows here and is reset by
                        // registerCodecCallback(), cleanUp() and a restart.
                        staticFrameCount++;
                    }

                    // mark output buffer as available and release it
                    codec.releaseOutputBuffer(index, false);

                } catch(Exception e) {
                    // Failures while framing or writing are printed, and that packet is dropped.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                // Codec errors are only logged; nothing is torn down here.
                e.printStackTrace();
                Log.d(CTaltevioMirroring, "onError: codec: " + codec + " exp: " + e.toString());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // Refreshes the CSD that later key frames carry in onOutputBufferAvailable.
                codecConfig = DeviceUtils.getCodecSpecificData(format);
            }
        });

    }

    /**
     * Creates a the MediaCodec, VirtualDisplay, and a Surface.
     */
    int start(Context applicationContext, HeadUnitMeta headUnitMeta,EncodeSettings encoderSettings, ConnectionServer connectionServer,  Connection connection)
            throws CodedException, WrappedException {

        Log.d(CTaltevioMirroring, "Create called with data applicationContext" + applicationContext + "headUnitMeta=" + headUnitMeta + "connServer=" + connectionServer + "connection=" + connection);

        // Releases what an earlier session left.
        destroy();

        // A missing head unit description falls back to 800 x 480 at 110 dpi below.
        if (headUnitMeta == null) {
            headUnitMeta = new HeadUnitMeta();
        }

        // These checks run after destroy(), so a start() that throws here has still ended the
        // previous session; connection is stored before connServer is checked.
        if (connection == null) {
            throw new NullPointerException("Connection cannot be null");
        } else {
            this.connection = connection;
        }

        if (connectionServer == null) {
            throw new NullPointerException("CConnServer (Connection Server) cannot be null");
        } else {
            this.connServer = connectionServer;
        }

        Log.d( CTaltevioMirroring, "Build.VERSION.SDK_INT=" +Build.VERSION.SDK_INT );

        int mirroredDisplayWidth = headUnitMeta.getWidth() != null? headUnitMeta.getWidth() : 800;
        int mirroredDisplayHeight = headUnitMeta.getHeight() != null? headUnitMeta.getHeight() : 480;
        int mirroredDisplayDpi = headUnitMeta.getDpi() != null? headUnitMeta.getDpi() : 110;
        // A non-positive bitrate or fps falls back to 1781760 bps or 20 fps, and the chosen fps is
        // also written back into headUnitMeta.
        int bitRate = encoderSettings.getBitrate() > 0 ? encoderSettings.getBitrate() : 1781760;
        int fps = encoderSettings.getFps() > 0 ? encoderSettings.getFps() : 20;
        this.frameRate = fps;
        headUnitMeta.setFps(fps);

        // -9 is taken as unset and gives a key frame every second; any other value, including 0 or
        // a negative one, is passed to KEY_I_FRAME_INTERVAL as it is.
        int iInterval = encoderSettings.getIFrameInterval() != -9? encoderSettings.getIFrameInterval() : 1;
        boolean manualProfile = encoderSettings.isEnableProfile();
        boolean manualLevel = encoderSettings.isEnableLevel();
        // newprofile and newlevel are used only when the matching enable flag is set; a
        // non-positive configured value then means High profile or level 3.1.
        int newprofile = encoderSettings.getProfile() > 0? encoderSettings.getProfile() : MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        int newlevel = encoderSettings.getLevel() > 0? encoderSettings.getLevel() : MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        useSeparator = encoderSettings.isUseSeparator();


        Log.d(CTaltevioMirroring, " bitrate=" + bitRate + " fps=" + fps + " iframe=" + iInterval + " enableProfile=" + manualProfile + " enableLevel=" + manualLevel + " profile=" + newprofile + " level==" + newlevel + " separator: " + useSeparator);

        MediaFormat videoFormat = null;
        try {
            // The encoder size equals the virtual display size, so frames are encoded at the head
            // unit's resolution.
            videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mirroredDisplayWidth,mirroredDisplayHeight);

            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

            // COLOR_FormatSurface makes the encoder take its input from a Surface instead of
            // buffers, which createInputSurface() below relies on.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iInterval);
            // The value is in microseconds: after 100 ms without a new frame, the encoder repeats
            // the last one, so a still screen keeps producing packets.
            videoFormat.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100000L);

            // add in profile and level settings
            if (manualProfile) {
                Log.d(CTaltevioMirroring, "setting profile from config");
                videoFormat.setInteger(MediaFormat.KEY_PROFILE, newprofile);
            } else {
                Log.d(CTaltevioMirroring, "setting base profile");
                // Without the flag, Baseline is used rather than the High default of newprofile.
                videoFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            }

            // level from config, otherwise AVC level 3.1
            if (manualLevel) {
                Log.d(CTaltevioMirroring, "setting level from config");
                videoFormat.setInteger(MediaFormat.KEY_LEVEL, newlevel);
            } else {
                Log.d(CTaltevioMirroring, "setting default level");
                videoFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
            }

            // An IOException from here leads to the WrappedException below.
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                // No output surface and no crypto; the codec is configured as an encoder for the
                // format above.
                encoder.configure(
                        videoFormat,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
                try {
                    encoder.release();
                } catch(Exception ex) {
                    ex.printStackTrace(); // exception when config fails; encoder was not started
                }
                // released here, so the destroy() that follows the failure leaves it alone
                encoder = null;

                // Results of start(): 0 on success, -1 for a recoverable CodecException at
                // configure, -2 for other configure failures, -3 when the input surface fails. A
                // non-recoverable CodecException becomes a CodedException with code -11.
                // CodecException extends IllegalStateException, which is why it arrives in this
                // catch.
                if(e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException mce = (MediaCodec.CodecException) e;
                    Log.e(CTaltevioMirroring, "MCE: isRecoverable: " + mce.isRecoverable() + " isTransient: " + mce.isTransient());
                    if(!mce.isRecoverable()) {
                        throw new CodedException("Android API level supported >19").setCode(-11);
                    } else {
                        // recoverable, return -1
                        return -1;
                    }
                }

                // all other error codes, return -2
                return -2;
            }

            try {
                // The surface is created after configure() and before start(); it becomes the
                // virtual display's target.
                inputSurface = encoder.createInputSurface();
            } catch(IllegalStateException e) {
                e.printStackTrace();
                try {
                    encoder.release();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                encoder = null;

                Log.e(CTaltevioMirroring, "Failed to create surface.");

                return -3;
            }
            // The virtual display renders into inputSurface, so whatever is drawn on it becomes
            // encoder input; the presentation flag lets Presentation windows be shown on it.
            virtualDisplay = ((DisplayManager) applicationContext.getSystemService(Context.DISPLAY_SERVICE)).
                    createVirtualDisplay("SmartlinkMirror",
                            mirroredDisplayWidth,
                            mirroredDisplayHeight,
                            mirroredDisplayDpi,
                            inputSurface,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);

        } catch (IOException e) {

            Log.d( CTaltevioMirroring, "Exception in creation of the display" );
            e.printStackTrace();
            // Only IOException is wrapped here; createEncoderByType() is the call in this block
            // declared to throw it.
            throw new WrappedException(e);
        }

        // The callback is registered before start(), so it is in place before any output is
        // produced.
        registerCodecCallback();
        encoder.start();

        // A completed start clears any restart in progress, so small packets count again.
        restarting = false;

        return 0;
    }

    /**
     * Releases what cleanUp() releases; called before new resources are created and when mirroring stops.
     */
    void destroy()
    {

        Log.d(CTaltevioMirroring, "Destroy started");
        cleanUp();
        Log.d(CTaltevioMirroring, "Destroy ended");
    }

    /**
     * Sends a motion event to be injected to the surface
     * @param talteVioListener        Listener callback used to notify the classes which instantiated the mirroring class.
     *                              This is needed for when we must send our motion events to the main surface
     * @param touchInfo             not used
     * @param pointerId             id of the pointer, also used as the pointer index in the action
     * @param action                action of the motion event (0 down, 1 up, others passed as they are)
     * @param pointerX              the x coordinate of the pointer
     * @param pointerY              the Y coordinate of the pointer
     */
    void sendTouchEvent(ConnectionListener talteVioListener, long touchInfo, int pointerId, int action, int pointerX, int pointerY )
    {
        int newEvent;
        // From API 26, pointers 1 to 3 get a pointer down or up action with the index above bit 8.
        // For example, pointerId 2 with action 0 gives (2 << 8) + 5 = 517.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // pointers 1..3 turn down/up into ACTION_POINTER_DOWN/UP for that pointer index
            if (pointerId == 1
                    || pointerId == 2
                    || pointerId == 3) {
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        newEvent = (pointerId << 8) + MotionEvent.ACTION_POINTER_DOWN;
                        break;
                    case MotionEvent.ACTION_UP:
                        newEvent = (pointerId << 8) + MotionEvent.ACTION_POINTER_UP;
                        break;
                    default:
                        newEvent = action;
                }
            } else {
                newEvent = action;
            }
        } else {
            // Before API 26, fixed constants are used instead of a shifted pointer index: pointer
            // 1 maps to ACTION_POINTER_DOWN/UP, and pointers 2 and 3 to ACTION_POINTER_2_* and
            // ACTION_POINTER_3_*; any other pointer or action passes through.
            switch(pointerId) {
                case 1:
                    switch(action) {
                        case MotionEvent.ACTION_DOWN:
                            newEvent = MotionEvent.ACTION_POINTER_DOWN;
                            break;
                        case MotionEvent.ACTION_UP:
                            newEvent = MotionEvent.ACTION_POINTER_UP;
                            break;
                        default:
                            newEvent = action;
                    }
                    break;
                case 2:
                    switch(action) {
                        case MotionEvent.ACTION_DOWN:
                            newEvent = MotionEvent.ACTION_POINTER_2_DOWN;
                            break;
                        case MotionEvent.ACTION_UP:
                            newEvent = MotionEvent.ACTION_POINTER_2_UP;
                            break;
                        default:
                            newEvent = action;
                    }
                    break;
                case 3:
                    switch(action) {
                        case MotionEvent.ACTION_DOWN:
                            newEvent = MotionEvent.ACTION_POINTER_3_DOWN;
                            break;
                        case MotionEvent.ACTION_UP:
                            newEvent = MotionEvent.ACTION_POINTER_3_UP;
                            break;
                        default:
                            newEvent = action;
                    }
                    break;
                default:
                    newEvent = action;
            }
        }

        // Holds the last position of every pointer that is down, keyed by pointerId and stored as
        // "x$y". A new position for the same id replaces the old one.
        touchEvents.put(pointerId,String.valueOf(pointerX) + "$" + String.valueOf(pointerY));

        // The arrays are sized after the put, so the event includes the pointer just reported
        // along with every other pointer still stored as down.
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[touchEvents.size()];

        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[touchEvents.size()];

        int i = 0;

        Set set = touchEvents.entrySet();

        // Pointer order in the arrays follows the map's iteration order.
        for(Iterator iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry me = (Map.Entry)iterator.next();
            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            pp.id = (int)me.getKey();
            pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
            pointerProperties[i] = pp;

            MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
            // Splits the stored "x$y" back into two floats; pressure and size are fixed at 1.
            StringTokenizer stringTokenizer = new StringTokenizer((String) me.getValue(),"$");
            pc.x = Float.parseFloat(stringTokenizer.nextToken());
            pc.y = Float.parseFloat(stringTokenizer.nextToken());
            pc.pressure = 1.0f;
            pc.size = 1.0f;
            pointerCoords[i] = pc;

            i++;
        }

        // Down time and event time are both now; meta state, button state, device id, edge flags,
        // source and flags are 0, and x and y precision are 1.0.
        final MotionEvent event = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                newEvent,
                touchEvents.size(),
                pointerProperties,
                pointerCoords,
                0,
                0,
                1.0f,
                1.0f,
                0,
                0,
                0,
                0);

        // The lifted pointer is removed only after the event is built, so its up event still
        // carries it. 0x306 is what pointer 3 with ACTION_UP gives from API 26, (3 << 8) + 6.
        // Pointers 1 and 2 there give 0x106 and 0x206, which equal ACTION_POINTER_2_UP and
        // ACTION_POINTER_3_UP.
        if(newEvent == MotionEvent.ACTION_UP || newEvent == MotionEvent.ACTION_POINTER_UP || newEvent == MotionEvent.ACTION_POINTER_2_UP || newEvent == MotionEvent.ACTION_POINTER_3_UP || newEvent == 0x306) {
           touchEvents.remove(pointerId);
        }

        // Without a presentation, the event is built but not delivered.
        if(presentation!=null) {
            try {
                // Emulate mode delivers to the presentation on its owner activity's UI thread;
                // otherwise the event goes to the listener. A null metaInfo or listener here
                // throws a NullPointerException, which the catch below swallows.
                if (metaInfo.isEmulate()) {
                    presentation.getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.d(CTaltevioMirroring, "Dispatched touch event ##");
                                // presentation is read again when the runnable runs, so a
                                // cleanUp() in between makes this throw, and the catch only logs.
                                presentation.dispatchTouchEvent(event);
                            }catch (Exception e){
                                if(metaInfo!=null){
                                    Class pres=metaInfo.getPresentationClass();
                                    boolean enval=metaInfo.isEmulate();
                                    Log.d(CTaltevioMirroring, "metainf="+pres+"emulate="+enval);
                                }

                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                        Log.d(CTaltevioMirroring, "dispatching to the next layer");
                        talteVioListener.notifySecondaryScreenMotionEvent(event);

                }
            }catch ( NullPointerException e){
                // ignored: state was released while dispatching
            }
        }
    }

    /**
     * Effective fps from the last start(), or 20 before any start.
     */
    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Shows an instance of the meta info's Presentation subclass on the virtual display. Returns
     * true once creation is posted to the UI thread, which finishes later. Returns false when
     * mirroring isn't running, when the same class is already showing, or when a null meta info or
     * class is caught as a NullPointerException.
     */
    public boolean startPresentation(Activity ownerActivity, MirroringMetaInfo metaInfo)
    {
        try {
            // Stored before any check, so even a call that returns false updates what the
            // black-screen restart and cleanUp() use.
            this.ownerActivity = ownerActivity;
            this.pendingMetaInfo = metaInfo;
            ownerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d(CTaltevioMirroring, "ownerActivity="+ownerActivity);
            Log.d(CTaltevioMirroring, "metaInf="+metaInfo);
            Log.d(CTaltevioMirroring, "mConnServer="+connServer);
            Log.d(CTaltevioMirroring, "mVirtualDisplay="+virtualDisplay);
            // start() must have built the virtual display, and the server must report that
            // mirroring is running.
            if (connServer == null || (!connServer.isMirroring()) || virtualDisplay == null) {
                Log.d(CTaltevioMirroring, "returning false since either mConnServer is null or mirroring is not started or virtual display is null##");
                return false;
            }

            Log.d(CTaltevioMirroring, "mConnServer.isMirroringStarted()="+ (connServer.isMirroring()));
            // These throws are caught by the outer catch and become a false return.
            if (metaInfo == null) {
                Log.d(CTaltevioMirroring, "Mirroring Meta Inf is null");
                throw new NullPointerException("Mirroring Meta Inf cannot be null");
            }

            if (metaInfo.getPresentationClass() == null) {
                Log.d(CTaltevioMirroring, "Presentation class is null");
                throw new NullPointerException("Presentation class cannot be null");
            }

            final Class presentationClass = metaInfo.getPresentationClass();

            // A presentation of the same class is left as it is; one of a different class is
            // cancelled on the calling thread before the new one is posted.
            if (presentation != null)
            {
                Log.d(CTaltevioMirroring, "mirror newPresentationClass" + presentationClass);
                Log.d(CTaltevioMirroring, "mirror mPresentation.getClass()" + presentation.getClass());
                Log.d(CTaltevioMirroring, "mPresentation.getClass().equals(newPresentationClass)" + presentation.getClass().equals(presentationClass));
                if (presentation.getClass().equals(presentationClass)) {
                    Log.d(CTaltevioMirroring, "mirror newPresentationClass" + presentationClass);
                    return false;
                }
                try {
                    presentation.cancel();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                presentation=null;
            }
            ownerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again on the UI thread because cleanUp() may have released the
                        // display after this runnable was posted.
                        if (virtualDisplay == null) {
                            Log.d(CTaltevioMirroring, "returning since virtual display is null");
                            DeviceUtils.writeToMirrorLogFile("mirror: vd is null");
                            return;
                        }

                        // The class needs a public (Context, Display) constructor. Otherwise the
                        // reflection exceptions below become a RuntimeException thrown on the UI
                        // thread, after startPresentation() has already returned true.
                        Constructor<Presentation> constructor = presentationClass.getConstructor(Context.class, Display.class);
                        Object o = constructor.newInstance(ownerActivity, virtualDisplay.getDisplay());

                        // A class that isn't a Presentation fails here with the same wrapped
                        // exception.
                        if (!(o instanceof Presentation)) {
                            throw new RuntimeException(new InvalidPresentationException("Not a valid object. Double Check if the the object meta inf presentation class is a child/grandchild of android.app.Presentation"));
                        }

                        Log.d(CTaltevioMirroring, "run: presentation :: " + presentation);

                        // An earlier runnable may have set a presentation since this one was
                        // posted; it is cancelled first so only one stays shown.
                        if(presentation != null) {
                            presentation.cancel();
                            presentation = null;
                        }

                        presentation = (Presentation) o;
                        presentation.setOwnerActivity(ownerActivity);
                        // The window type is chosen by API level and applied before show():
                        // application overlay from API 26, system alert before that.
                        WindowManager.LayoutParams layoutParams = presentation.getWindow().getAttributes();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        else
                            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        Log.d(CTaltevioMirroring, "Window TYPE set to: " + layoutParams.type);

                        presentation.getWindow().setAttributes(layoutParams);

                        // show() throws WindowManager.InvalidDisplayException, caught below, when
                        // the display is no longer valid.
                        presentation.show();

                        // Handler() binds to this UI thread's looper. 2000 ms after showing, more
                        // than 20 small packets with no restart in progress is taken as a blank
                        // screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(staticFrameCount > 20 && !restarting) {
                                    Log.d(CTaltevioMirroring, "Suspecting black screen. SDOC: " + staticFrameCount);
                                    DeviceUtils.writeToMirrorLogFile("Suspecting black screen. SDOC: " + staticFrameCount);

                                    // try to restart the presentation
                                    if(presentation != null && presentation.isShowing()) {
                                        try {
                                            Log.d(CTaltevioMirroring, "Restarting mirroring");
                                            // The presentation is now null, so the rerun of
                                            // startPresentation() passes the same-class check.
                                            // restarting stays true until the next start(), so the
                                            // new presentation's own check won't restart it again.
                                            presentation.cancel();
                                            presentation = null;

                                            // stop counting small frames while the presentation is restarted
                                            staticFrameCount = 0;
                                            restarting = true;
                                            startPresentation(MirroringController.this.ownerActivity, pendingMetaInfo);
                                        } catch (InvalidPresentationException e) {
                                            e.printStackTrace();
                                        } catch(WindowManager.InvalidDisplayException e) {
                                            e.printStackTrace();
                                            Log.d(CTaltevioMirroring, "Invalid Display");
                                        }
                                    }
                                } else {
                                    // Also reached while restarting is set, whatever the count.
                                    Log.d(CTaltevioMirroring, "Presentation is working fine: " + staticFrameCount);
                                    DeviceUtils.writeToMirrorLogFile("Presentation is working fine: SDOC: " + staticFrameCount);
                                }
                            }
                        }, 2000);

                        Log.d(CTaltevioMirroring, "mirroring started with presentation as=" + presentation.getClass());

                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(new InvalidPresentationException("Not a valid object. Double Check if the the object meta inf presentation class is a child/grandchild of android.app.Presentation"));
                    }catch(WindowManager.InvalidDisplayException e) {
                        e.printStackTrace();
                        Log.d(CTaltevioMirroring, "Invalid Display");
                    }
                }
            });

            // Stored only after posting; sendTouchEvent() uses it from here on, even before the
            // presentation exists.
            this.metaInfo = metaInfo;
            return true;
        }catch (NullPointerException e)
        {
            Log.d(CTaltevioMirroring, "mirroring could not start, caught exception##");
            e.printStackTrace();
            return false;
        }
    }
}
