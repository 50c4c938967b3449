package nl.garririo.backplanepublic.common;

/**
 * Errors of the common request handling, such as input validation.
 */
public enum CommonErrorCode implements ErrorCode {
	INTERRUPTED(1),
	MISSING_FIELD(2),
	INVALID_FIELD_VALUE(3),
	WRONG_ENUM(4);

	private int code;

	private CommonErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return name();
	}
}
