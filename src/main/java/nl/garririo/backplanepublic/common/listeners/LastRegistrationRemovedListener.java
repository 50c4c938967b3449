/*
 * Callback fired by ListenerManager after a removal leaves no listener interfaces registered.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface LastRegistrationRemovedListener {
	void lastRegistrationRemoved();
}
