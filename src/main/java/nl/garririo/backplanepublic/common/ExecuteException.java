package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A task failed, locally (by an ErrorCode) or on the server (by the error node of its response).
 */
public class ExecuteException extends Exception {

	private final ErrorCode errorCode;
	private final String userSafeMessage;

	public ExecuteException(ErrorCode errorCode) {
		this(errorCode, errorCode.getMessage());
	}

	public ExecuteException(ErrorCode errorCode, String userSafeMessage) {
		super(userSafeMessage);
		this.errorCode = errorCode;
		this.userSafeMessage = userSafeMessage;
	}

	public ExecuteException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
		this.userSafeMessage = errorCode.getMessage();
	}

	/**
	 * The error code then describes the remote error: name() is the node's "domain" (the simple
	 * name of its enum), getCode() its "code". The message is its userSafeMessage, else its message.
	 */
	public ExecuteException(ObjectNode error) {
		this(new ErrorCode() {
			@Override
			public int getCode() {
				return error.path("code").asInt();
			}

			@Override
			public String getMessage() {
				return error.path("message").asText(null);
			}

			@Override
			public String name() {
				return error.path("domain").asText();
			}
		}, error.path("userSafeMessage").asText(error.path("message").asText(null)));
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getUserSafeMessage() {
		return userSafeMessage;
	}
}
