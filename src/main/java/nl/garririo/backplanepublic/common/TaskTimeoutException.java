package nl.garririo.backplanepublic.common;

import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;

/**
 * No response came within the time waited; its error code is REQUEST_TIMED_OUT.
 */
public class TaskTimeoutException extends ExecuteException {

	public TaskTimeoutException(String message, long timeOut, TimeUnit timeUnit) {
		super(DefaultErrorCode.REQUEST_TIMED_OUT, message + " after " + timeOut + " " + timeUnit);
	}
}
