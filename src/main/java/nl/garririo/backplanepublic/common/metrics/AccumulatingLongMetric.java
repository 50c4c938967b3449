/*
 * A long metric of kind ACCUMULATING_LONG that also keeps the caller's LongBinaryOperator, which
 * combines two long values into one.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Long metric whose values are combined by its accumulator.
 */
public class AccumulatingLongMetric extends Metric {

	/**
	 * Final, so each metric keeps the operator it was built with.
	 */
	private final LongBinaryOperator accumulator;

	public AccumulatingLongMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label,
			LongBinaryOperator accumulator) {
		super(MetricType.ACCUMULATING_LONG, requestContext, parent, id, label);
		this.accumulator = accumulator;
	}
}
