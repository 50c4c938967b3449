package nl.garririo.backplanepublic.common;

/**
 * Receives the BINARY_DATA_PUSH updates of a task, by tag.
 */
public interface BinaryDataListener extends Listener {
}
