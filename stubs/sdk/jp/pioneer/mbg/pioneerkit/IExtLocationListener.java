package jp.pioneer.mbg.pioneerkit;

/**
 * Stand-in for the Pioneer kit (not served): receives the head unit's fixes.
 */
public interface IExtLocationListener {
    void onLocationChanged(ExtLocation location);
}
