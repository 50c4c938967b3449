/*
 * A metric of a number of bytes, of kind BYTE_SIZE, which keeps a LongBinaryOperator for merging
 * two long values into one.
 */
package nl.garririo.backplanepublic.common.metrics;

import java.util.function.LongBinaryOperator;

import nl.garririo.backplanepublic.common.MetricType;

/**
 * Metric of a number of bytes, combined by its accumulator.
 */
public class ByteSizeMetric extends Metric {

	/**
	 * Final, so the operator is fixed by the constructor for the metric's whole life.
	 */
	private final LongBinaryOperator accumulator;

	public ByteSizeMetric(RequestContextInterface requestContext, MetricParent parent, String id, String label,
			LongBinaryOperator accumulator) {
		super(MetricType.BYTE_SIZE, requestContext, parent, id, label);
		this.accumulator = accumulator;
	}
}
