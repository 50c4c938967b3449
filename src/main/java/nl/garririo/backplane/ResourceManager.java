/*
 * Wraps AutoCloseable objects in dynamic proxies and tells each registered tracker when one is
 * created and when it is closed through its proxy. Trackers are notified in the order they were
 * added, and adding the same tracker twice has no effect.
 */
package nl.garririo.backplane;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResourceManager {
	private final Set<ResourceTracker> resourceTrackers = new LinkedHashSet<ResourceTracker>();

	public void addResourceTracker(ResourceTracker resourceTracker) {
		this.resourceTrackers.add(resourceTracker);
	}

	public <T> T getResourceTracker(Class<T> clazz) {
		for (ResourceTracker resourceTracker : resourceTrackers) {
			// Matches the exact class only, so a subclass of clazz is not found. Returns null when
			// nothing matches.
			if (resourceTracker.getClass() == clazz) {
				return (T) resourceTracker;
			}
		}
		return null;
	}

	public <T extends AutoCloseable> T createResource(Object object,
			Class<T> interfaceClass) {
		Resource resource = new Resource(this, interfaceClass, (AutoCloseable) object);
		AutoCloseable proxy = (AutoCloseable) Proxy.newProxyInstance(
				object.getClass().getClassLoader(),
				new Class[] { interfaceClass }, resource);
		for (ResourceTracker resourceTracker : resourceTrackers) {
			resourceTracker.track(resource);
		}
		return (T) proxy;
	}

	public <T extends AutoCloseable> void closeResource(Resource<T> resource) {
		for (ResourceTracker resourceTracker : resourceTrackers) {
			resourceTracker.untrack(resource);
		}
	}
}
