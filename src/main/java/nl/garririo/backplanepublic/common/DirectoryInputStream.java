/*
 * Produces the directory format described on the class through a state machine. START emits the
 * file count, NEW_FILE emits the next file's header and opens that file, IN_FILE copies its bytes,
 * and DONE reports -1. Each array read returns just one of these pieces.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serialises a directory's immediate regular files as one stream: a 4-byte big-endian count, then
 * for each file a 2-byte name length, the name bytes, an 8-byte size and the contents. For
 * example, a single 3-byte file "a.txt" gives 00000001, 0005, "a.txt", a long 3, then the 3 bytes.
 */
public class DirectoryInputStream extends InputStream {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DirectoryInputStream.class);

	private enum Mode {
		START, NEW_FILE, IN_FILE, DONE
	};

	private Path path;
	private Iterator<Path> files;
	private InputStream currentInputStream = null;
	private Mode mode = Mode.START;
	private int count;
	private DirectoryStream<Path> directoryStream;

	public DirectoryInputStream(Path path) {
		this.path = path;

		try {
			count = 0;
			// A DirectoryStream hands out a single iterator, so the count comes from a separate
			// listing that is closed at once, and a second stream stays open for reading.
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(path, Files::isRegularFile)) {
				for (Path p : entries) {
					count++;
				}
			}

			directoryStream = Files.newDirectoryStream(path, Files::isRegularFile);
			files = directoryStream.iterator();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		directoryStream.close();

		if (currentInputStream != null) {
			currentInputStream.close();
		}
		super.close();
	}

	@Override
	public int read() throws IOException {
		throw new RuntimeException("Not supported");
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (mode == Mode.START) {
			ByteBuffer buffer = ByteBuffer.allocate(4).order(
					ByteOrder.BIG_ENDIAN);
			buffer.putInt(0, count);
			buffer.get(b, off, 4);

			mode = files.hasNext() ? Mode.NEW_FILE : Mode.DONE;

			return 4;
		} else if (mode == Mode.NEW_FILE) {
			Path file = files.next();
			String fileName = file.getFileName().toString();
			LOGGER.info("Sending " + fileName);
			// Name bytes use the platform default charset, and their length is stored as a short.
			byte[] name = fileName.getBytes();
			ByteBuffer buffer = ByteBuffer.allocate(2 + name.length + 8).order(
					ByteOrder.BIG_ENDIAN);
			buffer.putShort((short) name.length);
			buffer.put(name);
			buffer.putLong(Files.size(file));
			// Rewinds after the relative puts so that get copies from the first byte.
			buffer.position(0);
			buffer.get(b, off, buffer.capacity());

			currentInputStream = Files.newInputStream(file);

			mode = Mode.IN_FILE;

			return buffer.capacity();
		} else if (mode == Mode.IN_FILE) {
			return performRead(b, off, len);
		} else if (mode == Mode.DONE) {
			return -1;
		}
		return -1;
	}

	private int performRead(byte[] b, int off, int len) throws IOException {
		int read = currentInputStream.read(b, off, len);
		// At the end of a file, the same call returns the next file's header, so -1 reaches the
		// caller only after the last file; an empty file is skipped straight to the next header.
		if (read == -1) {
			currentInputStream.close();

			if (files.hasNext()) {
				mode = Mode.NEW_FILE;
				return read(b, off, len);
			} else {
				mode = Mode.DONE;
				currentInputStream = null;
			}
		}

		return read;
	}
}
