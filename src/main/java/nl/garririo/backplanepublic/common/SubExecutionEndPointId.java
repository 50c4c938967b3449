package nl.garririo.backplanepublic.common;

/**
 * The end point of a sub-execution; the specified form is "S" followed by the id.
 */
public class SubExecutionEndPointId extends EndPointId {

	public SubExecutionEndPointId(String id) {
		super(id);
	}

	@Override
	public String getSpecifiedId() {
		return "S" + id;
	}
}
