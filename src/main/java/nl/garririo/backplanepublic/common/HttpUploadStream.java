/*
 * Implements Stream with a key, a ByteSource and metadata fixed at construction. The getters
 * return these values unchanged, and the Path constructor reduces a file to the ByteSource form.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.nio.file.Path;

/**
 * Stream whose content is already complete: a ByteSource, or a file that is reread on each
 * openStream.
 */
public class HttpUploadStream implements Stream {

	private final String key;
	private final ByteSource byteSource;
	private final StreamMetaData streamMetaData;

	public HttpUploadStream(String key, ByteSource byteSource, StreamMetaData streamMetaData) {
		this.key = key;
		this.byteSource = byteSource;
		this.streamMetaData = streamMetaData;
	}

	public HttpUploadStream(String key, Path path, StreamMetaData streamMetaData) {
		// Guava does not open the file here. A missing or unreadable file shows up only when the
		// ByteSource is opened.
		this(key, Files.asByteSource(path.toFile()), streamMetaData);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ByteSource getByteSource() {
		return byteSource;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}
}
