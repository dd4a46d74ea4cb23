/*
 * Exposes one view id from R through a mutable static field.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsG {
    public static int trafficlight = R.id.trafficlight;
}
