package hr.zalritro.arthur.common.plugins;

import android.content.Intent;
import android.os.Bundle;

/**
 * A device the app runs on that has its own rules (Plugins loads one by class name).
 */
public interface IPluginDevice {
    boolean isAvailable();

    boolean isFeatureAllowed(int feature);

    /** Null while the device is not identified yet. */
    String getName();

    boolean isIdentificationRequired();

    void handleIntent(Intent intent);

    /** Options for starting the main activity on this device, or null. */
    Bundle getExtras(Intent intent);
}
