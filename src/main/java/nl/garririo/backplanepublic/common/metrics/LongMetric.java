/*
 * A long metric: the constructor passes its arguments up to Metric and sets the type to LONG.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Metric holding a long.
 */
public class LongMetric extends Metric {

	public LongMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label) {
		super(MetricType.LONG, requestContext, parent, id, label);
	}
}
