package app.eventbus;

/**
 * Takes the messages MsgServer hands on to the service (HtsClient sends them to the HTS).
 */
public interface ServiceHandler {
    void sendMessage(String message);
}
