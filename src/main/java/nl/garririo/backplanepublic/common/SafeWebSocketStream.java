package nl.garririo.backplanepublic.common;

/**
 * WebSocketStream made by StreamManager.createSafeStreamWriter. Unlike getStreamWriter, the lookup
 * getSafeStreamWriter never creates one.
 */
public class SafeWebSocketStream extends WebSocketStream {

	public SafeWebSocketStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
		super(streamManager, key, streamMetaData);
	}
}
