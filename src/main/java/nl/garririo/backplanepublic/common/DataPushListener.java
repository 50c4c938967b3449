package nl.garririo.backplanepublic.common;

/**
 * Receives the DATA_PUSH updates of a task, by tag (the topic).
 */
public interface DataPushListener extends Listener {
}
