/*
 * Callback interface with a single no-argument closed() notification.
 */
package nl.garririo.backplane;

public interface CloseHook {
	public void closed();
}
