package nl.garririo.backplanepublic.common;

/**
 * Receives the TASK_INFO updates of a task.
 */
public interface TaskInfoListener extends Listener {
}
