package nl.garririo.backplanepublic.common;

/**
 * A request's input is missing or wrong.
 */
public class RequestValidationException extends ExecuteException {

	public RequestValidationException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
