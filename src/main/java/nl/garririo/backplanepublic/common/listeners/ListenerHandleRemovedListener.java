/*
 * Callback told which handle was closed, after ListenerHandle.close removed it.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface ListenerHandleRemovedListener {

	public void removed(ListenerHandle listenerHandle);
	
}
