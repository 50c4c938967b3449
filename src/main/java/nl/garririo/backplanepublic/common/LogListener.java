package nl.garririo.backplanepublic.common;

/**
 * Receives the LOG updates (log lines) of a task, by tag.
 */
public interface LogListener extends Listener {
}
