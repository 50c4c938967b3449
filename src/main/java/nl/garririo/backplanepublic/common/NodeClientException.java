package nl.garririo.backplanepublic.common;

/**
 * A NodeClient call such as a login failed.
 */
public class NodeClientException extends Exception {

	public NodeClientException(String message) {
		super(message);
	}

	public NodeClientException(ExecuteException cause) {
		super(cause.getMessage(), cause);
	}
}
