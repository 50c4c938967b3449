package nl.garririo.backplane;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.StringReader;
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
}
