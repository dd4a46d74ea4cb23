package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.util.Objects;
import java.util.Random;

/**
 * myspin server utils.
 */
public final class SdkUtils {

    /**
     * A 50-bit probable prime always has 10 base-36 digits, giving "mySPIN:" plus 10 characters.
     * The value is random, not checked for uniqueness.
     */
    @NonNull
    public static String generateId() {
        // Return a random string to identify current instance of server sdk
        return TextBuilder.start("mySPIN:").append(BigInteger.probablePrime(50, new Random()).toString(36)).toString();
    }

    /**
     * Helper method which creates {@link DisplayMetrics}
     *
     * @param widthPixels  the width of Mobile Device
     * @param heightPixels the height of Mobile Device
     * @param widthMm      the width in mm of Mobile Device.
     * @param heightMm     the height in mm of Mobile Device.
     * @return {@link DisplayMetrics} with the values of the display
     */
    public static DisplayMetrics createDisplayMetrics(int widthPixels, int heightPixels, int widthMm, int heightMm) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = widthPixels;
        metrics.heightPixels = heightPixels;
        metrics.densityDpi = calculateDensity(widthPixels, heightPixels, widthMm, heightMm);
        // Density is taken as densityDpi relative to 215; for example, 430 dpi gives 2.0.
        metrics.density = metrics.densityDpi / 215.0F;
        return metrics;
    }


    /**
     * Utility method to get {@link DisplayMetrics} of the application context.
     *
     * @param activity If non-null, tries to retrieve metrics from this activity.
     * @param context  If activity is null, tries to retrieve metrics from context.
     * @return DisplayMetrics of specified display object
     */
    @NonNull
    public static DisplayMetrics getDisplayMetrics(@Nullable Activity activity, @NonNull Context context) {
        DisplayMetrics displayMetrics;
        if (activity != null) {
            final Resources resources = activity.getResources();
            displayMetrics = resources.getDisplayMetrics();
        } else {
            // Without an activity and without a WindowManager, the metrics come back with all
            // fields zero.
            displayMetrics = new DisplayMetrics();
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
        return displayMetrics;
    }

    /**
     * Compares two {@link Object}s for equality.
     *
     * @return <code>true</code> if the objects are both <code>null</code> or the objects are the same or <code>a.equals(b)</code>
     */
    public static boolean objectsEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * @param widthPixels  the width of Mobile Device
     * @param heightPixels the height of Mobile Device
     * @param widthMm      the width in mm of Mobile Device.
     * @param heightMm     the height in mm of Mobile Device.
     * @return The estimated density.
     */
    public static int calculateDensity(int widthPixels, int heightPixels, int widthMm, int heightMm) {
        // To calculate a proper Dpi, mm to inch must be calculated, also length and width must be calculated with pixel (width^2+height^2)
        if ((heightMm == 0) || (widthMm == 0)) {
            // Either size of 0 mm gives this fixed value instead of an estimate.
            return 234;
        }

        // The diagonal in mm times 0.0393700786 gives inches. For example, 110 x 62 mm is 126.27
        // mm, or 4.971 in.
        final double deviceInchSize = Math.sqrt(Math.pow(heightMm, 2) + Math.pow(widthMm, 2)) * 0.03937007859349251;
        // Pixel diagonal over inches gives ppi, scaled by 1.75 and truncated. For example, 1920 x
        // 1080 is 2202.9 px, which gives 443.1 ppi and then 775. The squares are computed in int,
        // so each side must stay below 46341 px.
        return (int) ((Math.sqrt(heightPixels * heightPixels + widthPixels * widthPixels) / deviceInchSize) * 1.75);
    }

    /**
     * Returns a scaled Copy of the given {@link MotionEvent}
     *
     * @return The scaled motion event object
     */
    @MainThread
    @NonNull
    public static MotionEvent scaleMotionEvent(MotionEvent event, float scaleFactor) {
        // Builds a new event with every pointer's x and y divided by scaleFactor; for example, x
        // 300 at 1.5 becomes 200. The input event is left unchanged. A factor of 0 yields infinite
        // or NaN coordinates.
        int pointerCount = event.getPointerCount();
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];

        for (int index = 0; index < pointerCount; index++) {
            final MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

            event.getPointerProperties(index, properties);
            event.getPointerCoords(index, coords);

            pointerProperties[index] = properties;

            coords.x /= scaleFactor;
            coords.y /= scaleFactor;
            pointerCoords[index] = coords;
        }

        // MotionEvent.obtain returns a new instance, which the caller owns and should recycle.
        return MotionEvent.obtain(event.getDownTime(),
                event.getEventTime(),
                event.getAction(),
                event.getPointerCount(),
                pointerProperties,
                pointerCoords,
                event.getMetaState(),
                event.getButtonState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags(),
                event.getSource(),
                event.getFlags());
    }

}
