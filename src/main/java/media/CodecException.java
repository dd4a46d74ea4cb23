package media;

/** Thrown by Base64Codec.decode for input that is not Base64. */
public class CodecException extends Exception {
    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
