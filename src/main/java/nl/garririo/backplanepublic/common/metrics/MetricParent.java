package nl.garririo.backplanepublic.common.metrics;

/**
 * Holder of metrics: gives its children their path prefix and their order.
 */
public interface MetricParent {

	String getLabel();

	String getPath();

	int getOrder(MetricChild metric);
}
