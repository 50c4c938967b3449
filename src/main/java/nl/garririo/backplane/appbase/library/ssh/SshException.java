/*
 * Carries SSH failures; only when built from a rejected command's captures does it hold stdout and
 * stderr, otherwise getOutput and getError return null.
 */
package nl.garririo.backplane.appbase.library.ssh;

public class SshException extends Exception {
	
	private String error;
	private String output;

	public SshException(String message) {
		super(message);
	}

	public SshException(Exception e) {
		super(e);
	}
	
	public SshException(String message, Exception e) {
		super(message, e);
	}

	/**
	 * Used when a command's exit status is rejected on its last try.
	 */
	public SshException(String message, String completeOutput, String completeError) {
		super(message);
		this.output = completeOutput;
		this.error = completeError;
	}

	public String getOutput() {
		return output;
	}

	public String getError() {
		return error;
	}

	private static final long serialVersionUID = 8264482304428523277L;
	
}
