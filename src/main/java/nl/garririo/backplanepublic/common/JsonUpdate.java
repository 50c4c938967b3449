package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * An update sent as JSON: its id (the task it belongs to), type, subType and data. Response and the
 * metric updates extend it; other updates stay plain JsonUpdates.
 */
public class JsonUpdate implements UpdateInterface {

	private String id;
	private ResponseType responseType;
	private String subType;
	private JsonNode data;
	private boolean debug;

	public JsonUpdate(String id) {
		this.id = id;
	}

	protected JsonUpdate(String id, ResponseType responseType, String subType, JsonNode data) {
		this(id);
		this.responseType = responseType;
		this.subType = subType;
		this.data = data;
	}

	/**
	 * Parses the bytes, takes the id and hands the whole object to setData. Invalid JSON throws
	 * UncheckedIOException.
	 */
	public JsonUpdate(byte[] json) {
		load(read(json));
	}

	/**
	 * A RESPONSE becomes a Response and a METRIC_UPDATE a MetricValueUpdate; any other type a plain
	 * JsonUpdate.
	 */
	public static JsonUpdate create(ResponseType type, byte[] json) {
		return create(type, read(json));
	}

	public static JsonUpdate create(ObjectNode json) {
		return create(ResponseType.valueOf(json.get("type").asText()), json);
	}

	private static JsonUpdate create(ResponseType type, ObjectNode json) {
		JsonUpdate update = type == ResponseType.RESPONSE ? new Response()
				: type == ResponseType.METRIC_UPDATE ? new MetricValueUpdate(null, null, null, null)
				: new JsonUpdate((String) null);
		return update.load(json);
	}

	private static ObjectNode read(byte[] json) {
		try {
			return Response.OBJECT_MAPPER.readValue(json, ObjectNode.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private JsonUpdate load(ObjectNode json) {
		id = json.path("id").textValue();
		setData(json);
		return this;
	}

	/**
	 * Reads type, subType and data from the update's whole JSON object.
	 */
	public void setData(ObjectNode json) {
		responseType = ResponseType.valueOf(json.get("type").asText());
		subType = json.path("subType").textValue();
		data = json.get("data");
	}

	public JsonNode getData() {
		return data;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Writes id, type and subType, and data when there is any.
	 */
	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.put("id", id);
		json.put("type", getResponseType().name());
		json.put("subType", getSubType());
		if (data != null) {
			json.set("data", data);
		}
		return json;
	}

	@Override
	public byte[] toMessageBytes() {
		return toJson().toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public ResponseType getResponseType() {
		return responseType;
	}

	@Override
	public String getSubType() {
		return subType;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
