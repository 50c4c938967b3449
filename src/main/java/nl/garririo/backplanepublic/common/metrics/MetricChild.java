/*
 * Common face of metrics and groups: an id plus a JSON rendering, which MetricGroup.toJson
 * collects into its children array.
 */
package nl.garririo.backplanepublic.common.metrics;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface MetricChild {

	ObjectNode toJson();

	public String getId();

}
