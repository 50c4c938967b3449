package nl.garririo.backplanepublic.common;

/**
 * Receives the METRIC_UPDATE updates of a task.
 */
public interface MetricListener extends Listener {
}
