/*
 * Exercises StreamManager, which keeps streams under keys in a folder, and the byte sources read
 * from them. Tests cover duplicate and unknown keys, a registration whose input fails, getSource
 * waiting for a key registered later, readers that follow a writer until it closes, interrupted
 * readers, positions past the int range, a websocket stream that keeps chunks only in order, and
 * the framing PathBasedStream gives a folder. Reads that block on a writer run under LIMIT so a
 * hang fails instead of stalling.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.io.ByteStreams;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamManagerTest {
	private static final Duration LIMIT = Duration.ofSeconds(10);

	/**
	 * JUnit gives each test a fresh folder here, so streams never leak between tests.
	 */
	@TempDir
	Path dir;

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static InputStream in(String text) {
		return new ByteArrayInputStream(bytes(text));
	}

	@Test
	void registeredInputStreamReadsBackAndKeysAreChecked() throws Exception {
		StreamManager manager = new StreamManager(dir);
		// Without a key, registerStream makes one and returns it.
		String key = manager.registerStream(in("model bytes"));
		assertArrayEquals(bytes("model bytes"), manager.getSource(key).read());

		manager.registerStream("fixed", in("a"));
		assertThrows(StreamAlreadyRegisteredException.class, () -> manager.registerStream("fixed", in("b")));
		assertThrows(StreamNotFoundException.class, () -> manager.getSource("unknown"));
		// The timed form waits 10 ms and then also throws for a key never registered.
		assertThrows(StreamNotFoundException.class, () -> manager.getSource("unknown", 10, TimeUnit.MILLISECONDS));

		// A stream failing on its first read; registration wraps the IOException and, as checked
		// below, leaves nothing under the key.
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		assertThrows(UncheckedIOException.class, () -> manager.registerStream("broken", broken));
		assertFalse(manager.has("broken"));
	}

	@Test
	void getSourceWaitsForAKeyRegisteredLater() throws Exception {
		StreamManager manager = new StreamManager(dir);
		// Registers the key 200 ms later, so getSource with a 5 s limit must block until it
		// appears.
		Thread registrar = new Thread(() -> {
			try {
				Thread.sleep(200);
				manager.registerStream("later", in("arrived"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		registrar.start();
		assertArrayEquals(bytes("arrived"), manager.getSource("later", 5, TimeUnit.SECONDS).read());

		manager.remove("later");
		// After remove, the key is unknown again and a timed lookup throws.
		assertThrows(StreamNotFoundException.class, () -> manager.getSource("later", 10, TimeUnit.MILLISECONDS));
	}

	@Test
	void writeableStreamIsReadWhileWrittenAndEndsAfterClose() throws Exception {
		StreamManager manager = new StreamManager(dir);
		WriteableStream stream = manager.createWriteableStream(new StreamMetaData("out.txt", "text/plain"));
		stream.write(bytes("first "));
		// The reader opens while only "first " is written and the stream is still open.
		InputStream reader = stream.getByteSource().openStream();
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(200);
				stream.write(bytes("second"));
				Thread.sleep(200);
				stream.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		// toByteArray returns only at end of stream, which comes when the writer closes, so the
		// reader gets bytes written both before and after it opened.
		byte[] read = assertTimeoutPreemptively(LIMIT, () -> ByteStreams.toByteArray(reader));
		assertArrayEquals(bytes("first second"), read);

		// A second opening starts again from position 0: 'f', then the rest.
		InputStream again = stream.getByteSource().openStream();
		assertEquals('f', again.read());
		assertArrayEquals(bytes("irst second"), ByteStreams.toByteArray(again));
		manager.remove(stream.getKey());
		// Once removed, the stream's byte source can no longer be read.
		assertThrows(IOException.class, () -> stream.getByteSource().read());
	}

	@Test
	void interruptedReaderStopsWaiting() throws Exception {
		WriteableStream stream = new StreamManager(dir).createWriteableStream(new StreamMetaData("out.txt", null));
		// With the interrupt flag set, reading the open, empty stream throws
		// InterruptedIOException instead of waiting, and the flag stays set; Thread.interrupted
		// then clears it for later tests.
		assertTimeoutPreemptively(LIMIT, () -> {
			Thread.currentThread().interrupt();
			assertThrows(InterruptedIOException.class, () -> stream.getByteSource().read());
			assertTrue(Thread.interrupted());
		});
	}

	@Test
	void readerTakesMoreThanAnIntOfUnreadBytes() throws Exception {
		// Claims 3L << 30 = 3,221,225,472 written bytes, more than Integer.MAX_VALUE
		// (2,147,483,647), and fills whatever length is asked; the reader must still return the 4
		// bytes requested.
		StreamSource big = new StreamSource() {
			public long getWritePosition() { return 3L << 30; }
			public boolean writingIsDone() { return true; }
			public void registerWriteLatch(CountDownLatch latch, long position) { }
			public void unregisterWriteLatch(CountDownLatch latch) { }
			public int read(long position, byte[] buffer, int offset, int length) { return length; }
			public boolean isOpen() { return true; }
		};
		assertEquals(4, new StreamReadingByteSource(big).openStream().read(new byte[4], 0, 4));
	}

	@Test
	void streamsFailWhenTheirFileCannotBeMade() throws Exception {
		StreamManager manager = new StreamManager(Files.createDirectory(dir.resolve("spool")));
		// Deleting the folder after the manager is made makes file creation fail, and both
		// factories report it as UncheckedIOException.
		Files.delete(manager.getPath());
		assertThrows(UncheckedIOException.class, () -> manager.createWriteableStream(new StreamMetaData("out.txt", null)));
		assertThrows(UncheckedIOException.class, () -> manager.createStreamWriter("ws", new StreamMetaData("ws.bin", null)));
	}

	@Test
	void webSocketStreamTakesChunksInOrderOnly() throws Exception {
		WebSocketStream stream = new StreamManager(dir).createStreamWriter("ws", new StreamMetaData("ws.bin", null));
		// Chunks arrive as 0, 2, 1; chunk 2 comes before 1 and is not kept, so the read shows only
		// "zero one".
		stream.write(0, ByteBuffer.wrap(bytes("zero ")), 0, 5);
		stream.write(2, ByteBuffer.wrap(bytes("two")), 0, 3);
		stream.write(1, ByteBuffer.wrap(bytes("one")), 0, 3);
		// writingDone(3) claims more chunks than the two kept and throws, leaving writing
		// unfinished; 2 matches and succeeds.
		assertThrows(IOException.class, () -> stream.writingDone(3));
		assertFalse(stream.writingIsDone());
		stream.writingDone(2);
		byte[] read = assertTimeoutPreemptively(LIMIT, () -> stream.getByteSource().read());
		assertArrayEquals(bytes("zero one"), read);
	}

	@Test
	void pathBasedStreamFramesAFolder() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("folder"));
		Files.write(folder.resolve("a.txt"), bytes("abc"));
		Files.write(folder.resolve("b.ifc"), bytes("ISO-10303-21;"));
		Files.createDirectory(folder.resolve("sub"));

		// The folder's bytes are an int file count, then for each file a short name length, the
		// name, a long content length and the content; the subfolder "sub" adds no entry.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new PathBasedStream(folder, null).getByteSource().read()));
		Map<String, String> files = new HashMap<>();
		for (int count = in.readInt(); count > 0; count--) {
			byte[] name = new byte[in.readShort()];
			in.readFully(name);
			byte[] content = new byte[(int) in.readLong()];
			in.readFully(content);
			files.put(new String(name, StandardCharsets.UTF_8), new String(content, StandardCharsets.UTF_8));
		}
		// Compared as a map because the test does not fix the file order.
		assertEquals(Map.of("a.txt", "abc", "b.ifc", "ISO-10303-21;"), files);
		assertEquals(-1, in.read());

		// A missing folder fails when the byte source is made, and DirectoryInputStream fails in
		// its constructor.
		assertThrows(UncheckedIOException.class, () -> new PathBasedStream(dir.resolve("missing"), null).getByteSource());
		assertThrows(UncheckedIOException.class, () -> new DirectoryInputStream(dir.resolve("missing")));
	}
}
