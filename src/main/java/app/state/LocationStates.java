/*
 * Three named Marker sentinels, each a distinct object shared as a public constant.
 */
package app.state;

import app.internal.Marker;

public abstract class LocationStates {

    public static final Marker nullMarker = new Marker("NULL");
    public static final Marker uninitializedMarker = new Marker("UNINITIALIZED");
    public static final Marker doneMarker = new Marker("DONE");
}
