/*
 * Records the stack trace of the code that created each tracked resource. Every 5 seconds, from a
 * daemon timer thread, it logs the interface, object class and creation trace of each resource not
 * yet untracked. Entries are keyed by the Resource instance itself and grouped by interface.
 */
package nl.garririo.backplane;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingResourceTracker implements ResourceTracker {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(DebuggingResourceTracker.class);

	private final Map<Class<?>, Map<Resource, StackTraceElement[]>> map = new HashMap<Class<?>, Map<Resource, StackTraceElement[]>>();

	public DebuggingResourceTracker() {
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (map) {
					for (Map<Resource, StackTraceElement[]> resources : map
							.values()) {
						for (Map.Entry<Resource, StackTraceElement[]> entry : resources
								.entrySet()) {
							Resource key = entry.getKey();
							LOGGER.info(key.getInterfaceClass().getName()
									+ ", " + key.getObject().getClass().getName());
							for (StackTraceElement element : entry.getValue()) {
								LOGGER.info("\tat " + element);
							}
						}
					}
				}
			}
		}, 0, 5000);
	}

	@Override
	public void track(Resource resource) {
		synchronized (map) {
			Map<Resource, StackTraceElement[]> traces = map.get(resource
					.getInterfaceClass());
			if (traces == null) {
				traces = new HashMap<Resource, StackTraceElement[]>();
				map.put(resource.getInterfaceClass(), traces);
			}
			// The throwaway Exception captures the call stack at tracking time, which includes
			// ResourceManager.createResource and its caller.
			traces.put(resource, new Exception().getStackTrace());
		}
	}

	@Override
	public void untrack(Resource resource) {
		synchronized (map) {
			Map<Resource, StackTraceElement[]> traces = map.get(resource
					.getInterfaceClass());
			if (traces != null) {
				// The per-interface map stays even when empty. A resource that was never tracked
				// is ignored.
				traces.remove(resource);
			}
		}
	}
}
