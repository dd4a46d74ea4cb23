/*
 * Empty abstract class with no members; it can be subclassed but never instantiated.
 */
package hr.zalritro.arthur.common;

public abstract class AbstractMarkerK {}
