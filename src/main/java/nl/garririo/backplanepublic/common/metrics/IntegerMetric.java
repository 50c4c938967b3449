/*
 * An integer metric: its constructor hands the context, parent, id and label up to Metric with the
 * type INTEGER.
 */
package nl.garririo.backplanepublic.common.metrics;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Metric holding an integer.
 */
public class IntegerMetric extends Metric {

	public IntegerMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label) {
		super(MetricType.INTEGER, requestContext, parent, id, label);
	}
}
