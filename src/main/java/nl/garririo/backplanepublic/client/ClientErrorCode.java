package nl.garririo.backplanepublic.client;

import nl.garririo.backplanepublic.common.ErrorCode;

/**
 * Errors the client raises itself, without an answer from the server.
 */
public enum ClientErrorCode implements ErrorCode {
	INTERRUPTED(1001),
	NO_RESPONSE(1002);

	private int code;

	private ClientErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return name();
	}
}
