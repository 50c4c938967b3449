/*
 * A time-span metric: the constructor passes its arguments up to Metric and sets the type to
 * TIME_SPAN.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Metric holding a span of time.
 */
public class TimeSpanMetric extends Metric {

	public TimeSpanMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label) {
		super(MetricType.TIME_SPAN, requestContext, parent, id, label);
	}
}
