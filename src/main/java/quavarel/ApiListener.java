package quavarel;

/**
 * The channel a QuavaRel client talks to the engine through: submit sends a request, onMessage
 * takes each reply and notification.
 */
public interface ApiListener {
    void onMessage(String message);

    /**
     * Sends the request and returns it registered, so its reply finds it.
     */
    ApiResponse submit(boolean bringToForeground, ApiResponse request);

    void open();
}
