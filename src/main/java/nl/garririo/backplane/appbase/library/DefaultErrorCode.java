/*
 * Maps each library error condition to a fixed integer code, and turns a received integer back
 * into its constant through a lookup table filled once when the class loads.
 */
package nl.garririo.backplane.appbase.library;

import java.util.HashMap;
import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;

public enum DefaultErrorCode implements ErrorCode {
	NO_METHOD(1),
	TASK_NAME_AMBIGOUS(2),
	TASK_NOT_FOUND(3),
	UNIMPLEMENTED_ERROR(4),
	REPOSITORY_NOT_FOUND(5),
	BRANCH_NOT_FOUND(6),
	UNKNOWN_ERROR(7),
	INTERRUPTED(8),
	PROJECT_NOT_FOUND(9), 
	INVALID_LOGIN(10),
	MISSING_ARGUMENT(11),
	INVALID_AUTHENTICATION(12), 
	REQUEST_TIMED_OUT(13), 
	ZOOKEEPER_CONNECTION_LOSS(14), 
	INVALID_FIELD_VALUE(15), 
	NO_STREAM(16), 
	ERROR_STARTING_SERVER(17), 
	APP_NOT_FOUND(18), 
	NO_ENDPOINT(19), 
	PROBLEM_INITIATING_SSL_CERT(20), 
	WRONG_HTTP_STATUS_CODE(21),
	INVALID_HOSTNAME(22), 
	NO_RIGHTS(23), 
	NO_WRITE_RIGHTS(24), 
	NO_READ_RIGHTS(25), 
	OBJECT_NOT_FOUND(26), 
	SUBSYSTEM_FAILED(27), 
	DATABASE_ERROR(28), 
	FILE_ALREADY_EXISTS(29), 
	USER_NOT_FOUND(30),
	INVALID_FILENAME(31),
	STREAM_NOT_FOUND(32),
	SERVER_NOT_FOUND(33),
	NO_DATA(34),
	CANNOT_REMOVE_OWNER(35),
	ENDPOINT_REQUIRED_FOR_AUTO_REGISTER(36),
	ERROR_DELETING_FILE_NODE(37),
	NO_SSL_CERTIFICATE(38),
	NO_ROUTE_TO_NODE(39),
	NO_NODE_PROVIDES_TASK(40),
	NO_TRANSPORT_TO_NODE(41),
	BUILDS_NOT_FOUND(42),
	BUILD_NOT_FOUND(43),
	INVALID_JSON(44),
	STREAM_CLOSED(45),
	DEPRECATED(46);
	
	private int code;
	
	private DefaultErrorCode(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * The message is the constant's own name, e.g. TASK_NOT_FOUND, so renaming a constant changes
	 * the text callers see.
	 */
	public String getMessage() {
		return name();
	}

	/**
	 * Keyed by code and filled by the static block from every constant; if two constants shared a
	 * code, only the one declared last would be found.
	 */
	private static final Map<Integer, DefaultErrorCode> MAP = new HashMap<>();
	
	static {
		for (DefaultErrorCode code:DefaultErrorCode.values()) {
			MAP.put(code.getCode(),code);
		}
	}
	
	/**
	 * Returns null for any code no constant carries, such as 0 or 47.
	 */
	public static DefaultErrorCode fromCode(int code) {
		return MAP.get(code);
	}

}
