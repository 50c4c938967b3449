package nl.garririo.backplanepublic.common;

/**
 * The transport could not carry a request to the node.
 */
public class TransportException extends Exception {
}
