/*
 * Describes a stream fetched from a URL. It serves both as a StreamDescriptor and as a Stream,
 * with getKey inherited from StreamDescriptor.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import java.net.URL;

/**
 * Stream read from a URL each time its ByteSource is opened.
 */
public class UrlStreamDescriptor extends StreamDescriptor implements Stream {

	private final String description;
	private final String name;
	private final URL url;
	private final long size;

	public UrlStreamDescriptor(String key, String description, String name, URL url, long size) {
		super(key);
		this.description = description;
		this.name = name;
		this.url = url;
		this.size = size;
	}

	@Override
	public ByteSource getByteSource() {
		// Guava opens a new connection on each openStream, so every read fetches the content
		// again.
		return Resources.asByteSource(url);
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		// The metadata is rebuilt on each call from the name alone, and its content type is always
		// null.
		return new StreamMetaData(name, null);
	}
}
