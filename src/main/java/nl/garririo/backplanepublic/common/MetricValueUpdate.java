package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A new value of one metric, sent to the task the metric belongs to. The data holds the metric's
 * path, id and value.
 */
public class MetricValueUpdate extends JsonUpdate {

	public MetricValueUpdate(String taskId, String path, String id, Object value) {
		super(taskId, ResponseType.METRIC_UPDATE, null, data(path, id, value));
	}

	private static ObjectNode data(String path, String id, Object value) {
		ObjectNode data = Response.createObject();
		data.put("path", path);
		data.put("id", id);
		data.set("value", Response.OBJECT_MAPPER.valueToTree(value));
		return data;
	}
}
