package nl.garririo.backplane;

import nl.garririo.backplanepublic.common.listeners.Listener;

public interface ResourceListener extends Listener {
	/**
	 * Receives an interface's new open count after each track or untrack.
	 */
	public void resourceUpdate(String interfaceName, long count);
}
