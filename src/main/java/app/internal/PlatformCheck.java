/*
 * Exposes isAndroid, which the static initializer sets to false. The block also probes for
 * android.os.Build and wraps the outcome.
 */
package app.internal;

import app.lang.Failures;
import app.lang.Outcome;

public abstract class PlatformCheck {
    private static final boolean isAndroid;

    static {
        // the detection result is computed but not stored
        isAndroid = false;
        Object result;
        try {
            Outcome.Companion companion = Outcome.Companion;
            result = Outcome.of(Class.forName("android.os.Build"));
        } catch (Throwable e) {
            Outcome.Companion companion = Outcome.Companion;
            // Any Throwable from the lookup, not only ClassNotFoundException, becomes a failed
            // Outcome.
            result = Outcome.of(Failures.create(e));
        }

        Outcome.isSuccess(result);
    }

    public static final boolean isAndroid() {
        return isAndroid;
    }
}
