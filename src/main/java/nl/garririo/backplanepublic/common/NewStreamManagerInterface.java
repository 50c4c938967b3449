package nl.garririo.backplanepublic.common;

/**
 * The stream manager of the new stream kind, as a container exposes it.
 */
public interface NewStreamManagerInterface {
}
