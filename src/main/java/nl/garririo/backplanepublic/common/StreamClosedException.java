/*
 * An IOException subtype carrying only a message, so callers catching IOException also catch it.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;

public class StreamClosedException extends IOException {

	public StreamClosedException(String msg) {
		super(msg);
	}

}
