package app.taltevio;

/**
 * Receives connection lifecycle events and supplies a write hook returning an int.
 */
public interface TalteVioCallback {
    /** Bytes of a packet header: size, type, opcode and checksum, each a big-endian int. */
    int HEADER_SIZE = 16;

    void onConnected(Connection connection);

    void onDisconnected();

    int write(byte[] data);
}
