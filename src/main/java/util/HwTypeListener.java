package util;

/**
 * Listener for the head unit's hardware type; the session is handed it with each update.
 */
public interface HwTypeListener {
}
