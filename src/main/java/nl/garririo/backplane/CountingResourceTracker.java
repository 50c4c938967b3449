/*
 * Keeps a running count per interface of resources tracked minus resources untracked, and tells
 * ResourceListener listeners each new count. track and untrack update the map under this object's
 * lock. The timer task takes the same lock when it logs the positive counts, so it never reads the
 * map in the middle of an update.
 */
package nl.garririo.backplane;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import nl.garririo.backplanepublic.common.listeners.ListenerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountingResourceTracker implements ResourceTracker {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(CountingResourceTracker.class);

	private final Map<Class<?>, AtomicLong> resources = new HashMap<Class<?>, AtomicLong>();
	/**
	 * Listeners registered here receive every count change while the tracker's lock is still held.
	 */
	private ListenerManager listenerManager = new ListenerManager();

	public CountingResourceTracker() {
		// Logs each interface with a positive count every 10 seconds, starting at once, on a new
		// daemon Timer thread.
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (CountingResourceTracker.this) {
					for (Map.Entry<Class<?>, AtomicLong> entry : CountingResourceTracker.this.resources
							.entrySet()) {
						long value = entry.getValue().get();
						if (value > 0) {
							LOGGER.info(entry.getKey().getName() + ": " + value);
						}
					}
				}
			}
		}, 0, 10000);
	}

	public ListenerManager getListenerManager() {
		return listenerManager;
	}

	/**
	 * Returns the live map itself, so reading it outside this object's lock can race with track
	 * and untrack.
	 */
	public Map<Class<?>, AtomicLong> getResources() {
		return resources;
	}

	@Override
	public void track(Resource resource) {
		synchronized (this) {
			AtomicLong counter = this.resources.get(resource.getInterfaceClass());
			if (counter == null) {
				counter = new AtomicLong();
				this.resources.put(resource.getInterfaceClass(), counter);
			}
			long value = counter.incrementAndGet();
			listenerManager.trigger(ResourceListener.class).resourceUpdate(
					resource.getInterfaceClass().getName(), value);
		}
	}

	@Override
	public void untrack(Resource resource) {
		Class<?> key = resource.getInterfaceClass();
		synchronized (this) {
			AtomicLong counter = this.resources.get(key);
			// An untrack with no prior track still gets a counter, so the count becomes -1. The
			// timer does not log such values.
			if (counter == null) {
				counter = new AtomicLong();
				this.resources.put(key, counter);
			}
			long value = counter.decrementAndGet();
			listenerManager.trigger(ResourceListener.class).resourceUpdate(
					key.getName(), value);
		}
	}
}
