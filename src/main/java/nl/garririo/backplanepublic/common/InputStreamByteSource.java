package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.InputStream;

/**
 * ByteSource over one InputStream that is already open: every openStream returns that same
 * stream, so the content can be read only once.
 */
public class InputStreamByteSource extends ByteSource {

	private final InputStream inputStream;

	public InputStreamByteSource(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public InputStream openStream() {
		return inputStream;
	}
}
