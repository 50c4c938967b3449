package nl.garririo.backplanepublic.common.library;

/**
 * The text is no end point id: its prefix letter is unknown.
 */
public class InvalidEndPointException extends Exception {

	public InvalidEndPointException(String endPointId) {
		super("Invalid end point id " + endPointId);
	}
}
