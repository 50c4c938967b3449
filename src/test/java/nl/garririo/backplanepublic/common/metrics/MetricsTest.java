/*
 * Checks that a MetricGroup writes its definition as JSON with dotted paths for nested groups and
 * metrics, and that a metric update, sent as type plus message bytes, is routed by id to the task
 * whose id the group was given and reaches that task's metric listeners.
 */
package nl.garririo.backplanepublic.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import nl.garririo.backplanepublic.client.AsyncTask;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.junit.jupiter.api.Test;

class MetricsTest {

	/**
	 * Finds a child by id in the group's "children" array, failing with the whole group's JSON in
	 * the message.
	 */
	private static JsonNode child(JsonNode group, String id) {
		for (JsonNode child : group.get("children")) {
			if (child.get("id").asText().equals(id)) {
				return child;
			}
		}
		throw new AssertionError("No child " + id + " in " + group);
	}

	@Test
	void groupWritesDefinitionWithDottedPaths() {
		MetricGroup io = new MetricGroup(new Metrics(), () -> "task", "io", "IO");
		io.addIntegerMetric("count", "Count");
		io.addGroup("net", "Network").addByteSizeMetric("bytes", "Bytes", Long::sum);

		ObjectNode json = io.toJson();

		// Paths join ids with dots from the root group: io, io.count, io.net, io.net.bytes.
		assertEquals("io", json.get("path").asText());
		assertEquals("GROUP", json.get("type").asText());
		assertEquals("io.count", child(json, "count").get("path").asText());
		assertEquals("INTEGER", child(json, "count").get("type").asText());
		JsonNode net = child(json, "net");
		assertEquals("io.net", net.get("path").asText());
		JsonNode bytes = child(net, "bytes");
		assertEquals("io.net.bytes", bytes.get("path").asText());
		assertEquals("Bytes", bytes.get("label").asText());
		assertEquals("BYTE_SIZE", bytes.get("type").asText());
	}

	@Test
	void metricUpdateReachesListenerOfItsTask() {
		AsyncTask task = new AsyncTask(null, null, new Request("Convert"));
		List<UpdateInterface> heard = new ArrayList<>();
		task.addMetricListener(heard::add);
		LongMetric read = new MetricGroup(new Metrics(), task::getId, "io", "IO").addLongMetricType("read", "Read");

		// Creates the update for value 42; it is not sent to the task directly.
		UpdateInterface sent = read.createMetricUpdate(42L);
		// As a pushed update travels: its type and message bytes, routed to the task by its id.
		JsonUpdate received = JsonUpdate.create(sent.getResponseType(), sent.toMessageBytes());
		// The id came from the group's supplier, task::getId, and must match the task.
		assertEquals(task.getId(), received.getId());
		task.update(received);

		// Exactly one update arrives, as a MetricValueUpdate with the metric's path, id and value.
		assertEquals(1, heard.size());
		JsonNode data = assertInstanceOf(MetricValueUpdate.class, heard.get(0)).getData();
		assertEquals("io.read", data.get("path").asText());
		assertEquals("read", data.get("id").asText());
		assertEquals(42, data.get("value").asLong());
	}
}
