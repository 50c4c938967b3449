package nl.garririo.backplanepublic.common;

/**
 * Receives the updates a transport gets pushed: the task id, the update's type and its bytes.
 */
public interface AsyncCallback {

	void newData(String id, ResponseType type, byte[] data);
}
