package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

/**
 * Content of a stream named by a NewStreamDescriptor.
 */
public abstract class NewStream {

	private final NewStreamDescriptor descriptor;

	public NewStream(NewStreamDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public abstract ByteSource getByteSource();
}
