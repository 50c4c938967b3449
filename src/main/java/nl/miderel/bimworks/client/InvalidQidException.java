/*
 * Checked exception that carries only a message string.
 */
package nl.miderel.bimworks.client;

public class InvalidQidException extends Exception {
    public InvalidQidException(String message) {
        super(message);
    }
}
