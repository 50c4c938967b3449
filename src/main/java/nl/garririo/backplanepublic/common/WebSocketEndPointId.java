package nl.garririo.backplanepublic.common;

/**
 * The end point of a WebSocket connection; the specified form is "w" followed by the id.
 */
public class WebSocketEndPointId extends EndPointId {

	public WebSocketEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "w" + id;
	}
}
