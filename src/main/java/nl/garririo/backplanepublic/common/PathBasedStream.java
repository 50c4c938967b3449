/*
 * Stream backed by a filesystem path: a directory is read in DirectoryInputStream's
 * count-and-entries format, any other path as its plain bytes, and getByteSource wraps that opened
 * stream.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PathBasedStream extends NewStream {

	private Path path;

	public PathBasedStream(Path path, NewStreamDescriptor descriptor) {
		super(descriptor);
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * Opens a new stream on each call, which the caller must close.
	 */
	public InputStream consumeAsInputStream() throws IOException {
		if (Files.isDirectory(path)) {
			return new DirectoryInputStream(path);
		} else {
			return Files.newInputStream(path);
		}
	}

	@Override
	public ByteSource getByteSource() {
		// An IOException while opening is rethrown unchecked, since this method declares none.
		try {
			return new InputStreamByteSource(consumeAsInputStream());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
