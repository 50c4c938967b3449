/*
 * A text metric: the constructor passes its arguments up to Metric and sets the type to STRING.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Metric holding a text.
 */
public class StringMetric extends Metric {

	public StringMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label) {
		super(MetricType.STRING, requestContext, parent, id, label);
	}
}
