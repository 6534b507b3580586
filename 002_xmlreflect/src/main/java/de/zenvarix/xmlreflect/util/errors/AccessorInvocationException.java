package de.zenvarix.xmlreflect.util.errors;

/**
 * Thrown when an accessor method throws; the cause is the method's own exception.
 */
public class AccessorInvocationException extends RuntimeException {

    /**
     * Callers read getCause() as the accessor's exception, not a reflection wrapper.
     */
    public AccessorInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
