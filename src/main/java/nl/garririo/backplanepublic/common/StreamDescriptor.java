package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

/**
 * Names a stream by its key. Subclasses add their "type" to toJson, by which fromJson picks the
 * subclass again.
 */
public abstract class StreamDescriptor {

	private final String key;

	public StreamDescriptor(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.put("key", key);
		return json;
	}

	/**
	 * Only "local" descriptors are read back; any other type throws IllegalArgumentException.
	 */
	public static StreamDescriptor fromJson(ObjectNode json) {
		String type = json.path("type").asText();
		if (type.equals("local")) {
			return LocalStreamDescriptor.fromJson(json);
		}
		throw new IllegalArgumentException("Unknown stream descriptor type: " + type);
	}

	public abstract ByteSource getByteSource();

	public abstract StreamMetaData getStreamMetaData();
}
