package app.reflection;

/**
 * A field could not be set.
 */
public class FieldSetException extends Exception {
    public FieldSetException(String message, Throwable cause) {
        super(message, cause);
    }
}
