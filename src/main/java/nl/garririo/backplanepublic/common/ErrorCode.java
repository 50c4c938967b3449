package nl.garririo.backplanepublic.common;

/**
 * An error a task can answer with. The error-code enums implement it, name() coming from the enum.
 */
public interface ErrorCode {

	int getCode();

	String getMessage();

	String name();
}
