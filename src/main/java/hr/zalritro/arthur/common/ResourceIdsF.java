/*
 * Holds two view ids copied from the generated R class into mutable fields.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsF {
    public static int progressBar = R.id.progressBar;
    public static int successMessage = R.id.successMessage;
}
