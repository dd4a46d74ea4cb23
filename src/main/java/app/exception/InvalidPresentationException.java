package app.exception;

/**
 * The presentation class given for mirroring is not an android.app.Presentation.
 */
public class InvalidPresentationException extends RuntimeException {
    public InvalidPresentationException(String message) {
        super(message);
    }
}
