package nl.garririo.backplanepublic.common;

/**
 * A connection over which a node pushes updates to this client.
 */
public interface AsyncTransport {
}
