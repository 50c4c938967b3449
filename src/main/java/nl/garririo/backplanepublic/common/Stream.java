package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

/**
 * Content registered in a StreamManager under its key.
 */
public interface Stream {

	String getKey();

	ByteSource getByteSource();

	StreamMetaData getStreamMetaData();
}
