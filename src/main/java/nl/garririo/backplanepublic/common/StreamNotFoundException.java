package nl.garririo.backplanepublic.common;

/**
 * No stream is registered under the key.
 */
public class StreamNotFoundException extends Exception {

	public StreamNotFoundException(String message) {
		super(message);
	}
}
