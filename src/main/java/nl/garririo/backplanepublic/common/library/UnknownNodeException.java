/*
 * Checked exception that carries only a message and no cause.
 */
package nl.garririo.backplanepublic.common.library;

public class UnknownNodeException extends Exception {

    public UnknownNodeException(String message) {
        super(message);
    }
}
