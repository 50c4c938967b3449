/*
 * Describes a keyed stream whose content is the file at path. The key is held by StreamDescriptor,
 * and the metadata is passed in rather than derived from the file.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Descriptor of a file that is handed out until the given expiry time.
 */
public class SignedStreamDescriptor extends StreamDescriptor {

	private final Path path;
	private final LocalDateTime expires;
	private final StreamMetaData streamMetaData;

	public SignedStreamDescriptor(String key, Path path, LocalDateTime expires, StreamMetaData streamMetaData) {
		super(key);
		this.path = path;
		this.expires = expires;
		this.streamMetaData = streamMetaData;
	}

	@Override
	public ByteSource getByteSource() {
		// Each call builds a fresh file ByteSource. The file is read only when the source is
		// opened, and it can be read again on every call.
		return Files.asByteSource(path.toFile());
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}
}
