package nl.miderel.bimworks.client;

/**
 * Thrown by an upload when the folder already holds a node with the file's name.
 */
public class NodeAlreadyExistsException extends Exception {
    public NodeAlreadyExistsException(String message) {
        super(message);
    }
}
