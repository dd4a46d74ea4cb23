package app.taltevio;

/**
 * Receives connection lifecycle events and supplies a write hook returning an int.
 */
public interface TalteVioCallback {
    void onConnected(Connection connection);

    void onDisconnected();

    int write(byte[] data);
}
