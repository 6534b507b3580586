package de.zenvarix.xmlreflect.util.errors;

/**
 * Thrown when an accessor method cannot be found or accessed.
 */
public class AccessorException extends RuntimeException {

    /**
     * The cause holds the reflection failure, such as NoSuchMethodException.
     */
    public AccessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
