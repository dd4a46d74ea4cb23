package hr.zalritro.arthur.common;

/**
 * The popup object the engine asks for with its handle (Callback.createNativePopup). No Java code
 * calls anything on it but its constructor, so it holds nothing more.
 */
public class NativePopup {
    public NativePopup(long handle) {
    }
}
