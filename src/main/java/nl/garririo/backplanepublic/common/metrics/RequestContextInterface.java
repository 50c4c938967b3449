package nl.garririo.backplanepublic.common.metrics;

/**
 * The task that metric updates belong to.
 */
public interface RequestContextInterface {

	String getId();
}
