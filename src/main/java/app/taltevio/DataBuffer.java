/*
 * Mutable holder whose public byte array stays null until assigned.
 */
package app.taltevio;

public class DataBuffer {
    public byte[] data = null;
}
