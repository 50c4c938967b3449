package nl.garririo.backplanepublic.common;

/**
 * Receives the PROGRESS updates of a task.
 */
public interface ProgressListener extends Listener {
}
