package hr.zalritro.arthur.common.plugins;

import android.location.Location;

/**
 * A source of location fixes other than the phone's own.
 */
public interface IPluginLocation {
    /** 0 for none; a car link that supplies fixes is 1 unless it says otherwise. */
    default int externalLocationType() {
        return 1;
    }

    Location getLocation();

    boolean hasLocation();

    default long locationTimestamp() {
        Location location = getLocation();
        return location != null ? location.getTime() : 0L;
    }

    default void startLocationUpdates(int aggressiveness) {
    }

    default void stopLocationUpdates() {
    }
}
