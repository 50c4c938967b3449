package nl.garririo.backplanepublic.common;

/**
 * The end point of an HTTP connection; the specified form is "h" followed by the id.
 */
public class HttpEndPointId extends EndPointId {

	public HttpEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "h" + id;
	}
}
