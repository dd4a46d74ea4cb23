/*
 * Contract for an object that reports an int status and can be destroyed.
 */
package hr.zalritro.arthur.common;

public interface PlaybackHandle {
    int status();
    void destroy();
}
