package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Describes a metric (its JSON definition) to whoever follows the metric updates.
 */
public class MetricDefinitionUpdate extends JsonUpdate {

	public MetricDefinitionUpdate(String id, ObjectNode definition) {
		super(id, ResponseType.METRIC_UPDATE, null, definition);
	}
}
