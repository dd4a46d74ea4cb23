package jp.pioneer.mbg.pioneerkit;

/**
 * Stand-in for the Pioneer kit (not served): the callbacks the kit makes to the app.
 */
public interface IExtRequiredListener {
    void onStartAdvancedAppMode(ExtDeviceSpecInfo info);

    void onStopAdvancedAppMode();

    void onReceiveParkingInfo(boolean parking);

    void onReceiveDriveStopping(boolean stopping);

    void onReceiveParkingSwitch(boolean on);

    void onCertifiedResult(boolean certified);

    ExtCertifiedInfo onRequireCertification();
}
