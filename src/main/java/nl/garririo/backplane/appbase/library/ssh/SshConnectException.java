/*
 * Marks failures raised while SshClient opens a session, so callers can catch them apart from
 * command failures.
 */
package nl.garririo.backplane.appbase.library.ssh;

public class SshConnectException extends SshException {

	public SshConnectException(Exception e) {
		super(e);
	}

	public SshConnectException(String message, Exception e) {
		super(message, e);
	}

	private static final long serialVersionUID = 3955081219181873659L;

}
