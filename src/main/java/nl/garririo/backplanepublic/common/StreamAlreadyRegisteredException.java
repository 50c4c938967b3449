package nl.garririo.backplanepublic.common;

/**
 * A stream is already registered under the key, or its file already exists.
 */
public class StreamAlreadyRegisteredException extends Exception {

	public StreamAlreadyRegisteredException(String message) {
		super(message);
	}
}
