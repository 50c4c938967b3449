package nl.garririo.backplane;

/**
 * Told when a resource is created and again when its close has run.
 */
public interface ResourceTracker {
	public void track(Resource resource);

	public void untrack(Resource resource);
}
