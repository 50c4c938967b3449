package nl.miderel.bimworks.client;

/**
 * Thrown by BimQuery.of when the query JSON is malformed.
 */
public class BimQueryValidationException extends Exception {
    public BimQueryValidationException(String message) {
        super(message);
    }
}
