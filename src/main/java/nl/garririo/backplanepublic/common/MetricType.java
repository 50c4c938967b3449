package nl.garririo.backplanepublic.common;

/**
 * The kind of a metric, written as "type" in its JSON: GROUP for a MetricGroup, one constant per
 * metric class otherwise.
 */
public enum MetricType {
	GROUP,
	INTEGER,
	TIME_SPAN,
	STRING,
	LONG,
	ACCUMULATING_LONG,
	BYTE_SIZE
}
