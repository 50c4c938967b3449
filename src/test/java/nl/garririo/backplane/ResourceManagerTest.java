package nl.garririo.backplane;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {

	@Test
	void countingTrackerCountsOpenResourcesPerInterface() throws Exception {
		ResourceManager manager = new ResourceManager();
		CountingResourceTracker tracker = new CountingResourceTracker();
		manager.addResourceTracker(tracker);
		List<String> heard = new ArrayList<>();
		tracker.getListenerManager().register((ResourceListener) (name, count) -> heard.add(name + "=" + count));

		Closeable stream = manager.createResource(new ByteArrayInputStream(new byte[0]), Closeable.class);
		AutoCloseable reader = manager.createResource(new StringReader(""), AutoCloseable.class);
		assertEquals(1, tracker.getResources().get(Closeable.class).get());
		assertEquals(1, tracker.getResources().get(AutoCloseable.class).get());

		stream.close();
		reader.close();
		assertEquals(0, tracker.getResources().get(Closeable.class).get());
		assertEquals(List.of("java.io.Closeable=1", "java.lang.AutoCloseable=1", "java.io.Closeable=0",
				"java.lang.AutoCloseable=0"), heard);
	}

	@Test
	void closeThrowsTheWrappedObjectsException() {
		IOException failure = new IOException("broken");
		Closeable resource = new ResourceManager().createResource((Closeable) () -> {
			throw failure;
		}, Closeable.class);
		assertSame(failure, assertThrows(IOException.class, resource::close));
	}

	@Test
	void byteBufferHolderJoinsTheRemainingBytesOfEachChunk() throws Exception {
		ByteBufferHolder holder = new ByteBufferHolder();
		holder.add(ByteBuffer.wrap("xab....".getBytes(StandardCharsets.US_ASCII), 1, 2));
		holder.add(ByteBuffer.wrap("cde".getBytes(StandardCharsets.US_ASCII)));
		holder.close();
		assertArrayEquals("abcde".getBytes(StandardCharsets.US_ASCII), holder.get());
	}
}
