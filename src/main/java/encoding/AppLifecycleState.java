package encoding;

/**
 * Where the app went, as the head unit is told of it.
 */
public enum AppLifecycleState {
    APP_MOVED_TO_FG,
    APP_MOVED_TO_BG
}
