package nl.garririo.backplanepublic.common;

/**
 * The end point of a plain socket connection; the specified form is "s" followed by the id.
 */
public class SocketEndPointId extends EndPointId {

	public SocketEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "s" + id;
	}
}
