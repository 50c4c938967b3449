/*
 * Stream descriptor holding a key and a filename; its JSON adds type "local" and the filename to
 * the base fields.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

public class LocalStreamDescriptor extends StreamDescriptor {

	private String filename;

	public LocalStreamDescriptor(String key, String filename) {
		super(key);
		this.filename = filename;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode json = super.toJson();
		json.put("type", "local");
		json.put("filename", filename);
		return json;
	}

	/**
	 * If key or filename is absent, get returns null and asText throws NullPointerException.
	 */
	public static LocalStreamDescriptor fromJson(ObjectNode json) {
		return new LocalStreamDescriptor(json.get("key").asText(), json.get(
				"filename").asText());
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return null;
	}

	@Override
	public ByteSource getByteSource() {
		return null;
	}
}
