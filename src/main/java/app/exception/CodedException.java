/*
 * Checked exception carrying an integer code, which stays 0 until setCode, which returns this for
 * chaining.
 */
package app.exception;

public class CodedException extends Exception{
    private int code;
    public CodedException(String message) {
        super(message);
    }

    public int getCode() {
        return code;
    }
    public CodedException setCode(int code) {
        this.code = code;
        return this;
    }
}
