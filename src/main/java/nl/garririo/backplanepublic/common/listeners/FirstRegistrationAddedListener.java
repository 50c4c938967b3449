/*
 * Callback with no arguments, fired by ListenerManager when a registration arrives in an empty
 * registry.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface FirstRegistrationAddedListener {

	void firstRegistrationAdded();

}
