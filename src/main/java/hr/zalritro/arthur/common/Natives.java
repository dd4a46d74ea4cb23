/*
 * Declares the JNI boundary between the app and the native engine. It holds static native methods,
 * bound by name once loadLibrary has run, plus Java helpers built on getProfileInt and svgImage.
 * Long arguments such as wnd, renderer and self are opaque handles that Java code receives and
 * passes back unchanged. @Keep stops code shrinking from removing or renaming the class, because
 * JNI binds native methods by class and method name.
 */
package hr.zalritro.arthur.common;

import androidx.annotation.Keep;

/**
 * Class containing interface between C++ and Java.
 */

@Keep
public class Natives {
    // inset flags passed to the native code
    public static int STATUS_BAR_FLAG = 1;
    /**
     * These are distinct bits, so getSafeInsets can add them together, and a mask ranges from 0 to
     * 7.
     */
    public static int NAVIGATION_BAR_FLAG = 2;
    public static int LAYOUT_NO_LIMITS_FLAG = 4;

    /**
     * Only a result of exactly 1 counts as enabled.
     */
    public static boolean isAndroidLegacyGps() {
        return 1 == getProfileInt("GPS","AndroidLegacyGPS", 0);
    }
    /**
     * Read in the MGLSurfaceView constructor, where true sets the rendering kind to 0.
     */
    public static boolean isSoftRenderingForced() {
        return 1 == getProfileInt("Main", "ForceSoftRendering", 0);
    }

    /** Loads the engine's library; AppClass.initialize calls it before anything else here. */
    static public void loadLibrary() {
        // Any native method called before this throws UnsatisfiedLinkError, and so does this call
        // if the library cannot be found.
        System.loadLibrary("arthur");
    }

    static public native void configure_logging(int info, int warning, int error, int ftrace, int trace, boolean dump, boolean extended, String path);

    static public native int background(boolean locked);
    static public native int backgroundFrame();
    /**
     * Returns the screen id that MGLSurfaceView stores and registers with ScreenData. That class
     * treats 0 as meaning there is no screen.
     */
    static public native long createScreen(Object screen);
    /**
     * format receives MGLSurfaceView's rendering kind. The returned handle is what recreateWindow,
     * paintFrame and destroyRenderer take.
     */
    static public native long createRenderer(long wnd, Object surface, int format);
    static public native void recreateWindow(long renderer, Object surface);
    /**
     * screenData is the ScreenData object itself, sent after a new surface size or an inset
     * change.
     */
    static public native void sizeChanged(long wnd, Object screenData);
    /**
     * MGLSurfaceView passes true when the surface is destroyed and false when a surface is set up
     * again.
     */
    static public native void pauseScreen(long wnd, boolean pause);
    static public native void destroyRenderer(long renderer);
    static public native void destroyScreen(long wnd);
    /**
     * MGLSurfaceView passes force true for a redraw request, a new surface or a refresh, and false
     * from the frame scheduler. It always passes null as surf.
     */
    static public native int paintFrame(long renderer, boolean force, Object surf);
    static public native int threadPaintFrame(long renderer, Object surf);
    static public native int start();
    static public native void exit();
    static public native void touchEvent(long wnd, long timestamp, int type, long[] mouseId, int[] x, int[] y, int count);
    static public native void onShutdown();
    static public native boolean introFinished();
    static public native boolean routeActive();
    static public native void init(String packageName,
                            String storageFolder, String prefFolder, String locale, String unitsLocale, Object context);
    static public native void setNetworkState(int mask);
    static public native int getProfileInt(String name, String profile, int def);
    static public native String getProfileString(String name, String profile, String def);
    static public native void setProfileInt(String name, String profile, int value);
    static public native void setProfileString(String name, String profile, String value);
    static public native void setLocation(double lon, double lat, long time, float altitude, float speed, float az, double averageInaccuracy, float horizontalAccuracy);
    static public native void nmeaStringReceived(String s);
    static public native void enableDeadReckoningHelper(boolean enable, String carFilePath);
    static public native void setResamplingFormat(int gps_format, int beaconFrequency, int activeGpsFrequency);
    static public native void setGpsStatus(boolean isOn);
    static public native void initBilling(Object callback);
    static public native void setPaymentResult(boolean result, String product, String description,
                                       String error, String purchaseData);
    static public native boolean webViewCheckUrl(String url, long wnd);
    static public native void setCloudStatus(int status, String key);
    static public native void setInfoResult(boolean result, String product, String title, String description, String priceText, double priceValue, String priceCurrency);

    static public native void makeScreenshots();
    static public native int processInputs();
    static public native int architecture();
    static public native int lockedOrientation();
    static public native void finishRestore();
    static public native boolean imageValid(String fileName);
    static public native boolean svgImage(int framework, Object sharedContext, String xml, String path);
    /**
     * Calls svgImage with a fixed framework value.
     */
    static public boolean loadSvgImage(Object sharedContext, String xml, String path) {
        return svgImage(2, sharedContext, xml, path);
    }
    static public native boolean lanesImage(Object sharedContext, int[] width, int[] height, String description);
    static public native boolean junctionImage(Object sharedContext);
    public native static void clearWrapper();
    public native static void initWrapper(Object wrapper);
    /**
     * key is an Android key code or a Unicode character, as translated by MGLSurfaceView, and
     * modifiers is the event's meta state. The result becomes the return value of onKeyDown or
     * onKeyUp, i.e. whether the view consumed the event.
     */
    static public native boolean key(long wnd, int key, int modifiers, boolean pressed);
    static public native void setVehicleInfo(String vehicleInfo, String appsToLaunch);
    static public native void satelliteData(boolean[] usedInFix, float[] snrs, float[] elevations, int[] azimuths, float[] prns);
    native static public void hibernate(boolean goSleep);
    static public native String expandMacro(String macro);
    public native static void carStateChanged(int vehicleState, int screenMode);
    /**
     * self is an HttpCallback handle and state ranges from 0 to 4. lengthOrStatus is the chunk
     * length when buffer is non-null and otherwise the HTTP status. The caller holds that request's
     * lock during the call.
     */
    public native static void dispatchState(long self, short state, byte[] buffer, int lengthOrStatus);
    public native static String processRequest(String url, String headers, long session);
    public native static boolean initialized();
    public native static void mtrace(int phase, String file);

    public native static boolean isBackground();
    native static public void setMessagingDeviceToken(int service, String token);
    native static public boolean allApiProcessed();
}
