package jp.pioneer.mbg.pioneerkit;

/**
 * Stand-in for the Pioneer kit (not served): the certificate an app hands the kit. Holds what it
 * was given, so a run can read it back.
 */
public class ExtCertifiedInfo {
    public final String manufacturer;
    public final String packageName;
    public final String key;

    public ExtCertifiedInfo(String manufacturer, String packageName, String key) {
        this.manufacturer = manufacturer;
        this.packageName = packageName;
        this.key = key;
    }
}
