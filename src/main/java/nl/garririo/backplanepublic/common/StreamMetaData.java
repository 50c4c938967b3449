package nl.garririo.backplanepublic.common;

/**
 * File name and content type of a stream; either may be null.
 */
public class StreamMetaData {

	private final String filename;
	private final String contentType;

	public StreamMetaData(String filename, String contentType) {
		this.filename = filename;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}
}
