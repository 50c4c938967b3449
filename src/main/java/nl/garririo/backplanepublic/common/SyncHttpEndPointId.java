package nl.garririo.backplanepublic.common;

/**
 * The end point of a synchronous HTTP call; the specified form is "q" followed by the id.
 */
public class SyncHttpEndPointId extends EndPointId {

	public SyncHttpEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "q" + id;
	}
}
