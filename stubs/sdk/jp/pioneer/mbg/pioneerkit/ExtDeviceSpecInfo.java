package jp.pioneer.mbg.pioneerkit;

/**
 * Stand-in for the Pioneer kit (not served): what the head unit reports when advanced app mode
 * starts. A location device of 0 means the unit has none.
 */
public class ExtDeviceSpecInfo {
    private final int locationDevice;

    public ExtDeviceSpecInfo(int locationDevice) {
        this.locationDevice = locationDevice;
    }

    public int getLocationDevice() {
        return locationDevice;
    }
}
