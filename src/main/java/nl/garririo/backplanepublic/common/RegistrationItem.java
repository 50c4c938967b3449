package nl.garririo.backplanepublic.common;

/**
 * One response type, with one tag, that a task wants pushed. Untagged, it stands for every tag
 * ("[ALL]").
 */
public class RegistrationItem {

	private final ResponseType responseType;
	private final String tag;

	public RegistrationItem(ResponseType responseType) {
		this(responseType, "[ALL]");
	}

	public RegistrationItem(ResponseType responseType, String tag) {
		this.responseType = responseType;
		this.tag = tag;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public String getTag() {
		return tag;
	}
}
