package nl.garririo.backplanepublic.common;

/**
 * A stream could not be sent to the node.
 */
public class StreamSendException extends Exception {
}
