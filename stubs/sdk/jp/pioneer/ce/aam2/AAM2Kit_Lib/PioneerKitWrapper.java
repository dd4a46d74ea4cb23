package jp.pioneer.ce.aam2.AAM2Kit_Lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.pioneer.mbg.pioneerkit.ExtCertifiedInfo;
import jp.pioneer.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.pioneer.mbg.pioneerkit.ExtLocation;
import jp.pioneer.mbg.pioneerkit.IExtLocationListener;
import jp.pioneer.mbg.pioneerkit.IExtRequiredListener;

/**
 * Stand-in for the Pioneer kit (not served; the head unit is a device). Keeps the listeners, the
 * certificate and the state it is given; startAdvancedAppMode, stopAdvancedAppMode,
 * setDriveStopping and deliverLocation let a run act as the unit.
 */
public class PioneerKitWrapper {
    public static IExtRequiredListener listener;
    public static ExtCertifiedInfo certificate;
    public static int soundCategory;
    public static final List<IExtLocationListener> locationListeners = new ArrayList<>();
    private static boolean advancedAppMode;
    private static boolean driveStopping = true;

    /** Starts the kit, which asks the app for its certificate at once. */
    public static boolean pStartPioneerKit(Context context, IExtRequiredListener l) {
        listener = l;
        certificate = l.onRequireCertification();
        return true;
    }

    public static void pStopPioneerKit(Context context, IExtRequiredListener l) {
        if (listener == l) {
            listener = null;
            advancedAppMode = false;
            locationListeners.clear();
        }
    }

    public static void pSetSoundCategory(int category) {
        soundCategory = category;
    }

    public static boolean pRegisterLocationListener(IExtLocationListener l) {
        return listener != null && locationListeners.add(l);
    }

    public static void pUnregisterLocationListener(IExtLocationListener l) {
        locationListeners.remove(l);
    }

    public static boolean pIsDriveStopping() {
        return driveStopping;
    }

    public static boolean pIsAdvancedAppMode() {
        return advancedAppMode;
    }

    /** The unit enters advanced app mode. */
    public static void startAdvancedAppMode(ExtDeviceSpecInfo info) {
        advancedAppMode = true;
        listener.onStartAdvancedAppMode(info);
    }

    /** The unit leaves advanced app mode. */
    public static void stopAdvancedAppMode() {
        advancedAppMode = false;
        listener.onStopAdvancedAppMode();
    }

    /** The car stops (true) or drives off (false). */
    public static void setDriveStopping(boolean stopping) {
        driveStopping = stopping;
        listener.onReceiveDriveStopping(stopping);
    }

    /** The unit's location device reports a fix. */
    public static void deliverLocation(ExtLocation location) {
        for (IExtLocationListener l : new ArrayList<>(locationListeners))
            l.onLocationChanged(location);
    }

    /** Back to a kit that was never started. */
    public static void reset() {
        listener = null;
        certificate = null;
        soundCategory = 0;
        locationListeners.clear();
        advancedAppMode = false;
        driveStopping = true;
    }
}
