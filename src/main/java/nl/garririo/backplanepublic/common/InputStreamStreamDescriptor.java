/*
 * Presents a caller-opened InputStream as a keyed Stream. It builds its StreamMetaData from the
 * given name and content type, and getKey, which Stream requires, comes from StreamDescriptor.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.InputStream;

/**
 * Stream over an InputStream the caller opened; its content can be read only once.
 */
public class InputStreamStreamDescriptor extends StreamDescriptor implements Stream {

	private final long length;
	private final StreamMetaData streamMetaData;
	private final InputStream content;

	public InputStreamStreamDescriptor(String key, String name, long length, String contentType, InputStream content) {
		super(key);
		this.length = length;
		this.streamMetaData = new StreamMetaData(name, contentType);
		this.content = content;
	}

	@Override
	public ByteSource getByteSource() {
		// Each call makes a new wrapper, but every wrapper returns the same content stream. So
		// only the first reader gets the data, and nothing here closes the stream.
		return new InputStreamByteSource(content);
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}
}
