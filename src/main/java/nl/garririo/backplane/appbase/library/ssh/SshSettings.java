/*
 * Holds the options read by SshChannel.exec and SshClient.connect. Each option method returns a
 * new copy with one value changed, so chaining never alters the instance it is called on, DEFAULT
 * included. The defaults wait for the exit, reject a non-zero status, make one try, log everything
 * and wait 10 minutes for the output streams.
 */
package nl.garririo.backplane.appbase.library.ssh;

import java.util.concurrent.TimeUnit;

public class SshSettings {
	
	public final boolean wait;
	public final boolean allowNonZeroExitState;
	/**
	 * Extra tries after the first: 0 means one try, 2 means three.
	 */
	public final int maxRetries;
	public final boolean logOutput;
	public final boolean logError;
	public final boolean logInfo;
	/**
	 * Set only by setDefaultAnswer; the other copy methods do not carry it over, so it must be set
	 * last in a chain to survive.
	 */
	private String defaultAnswer;
	
	/**
	 * Read only by SshChannel.exec through getTimeOut; SshClient.exec has its own fixed 10
	 * minutes.
	 */
	private long timeOut = 10;
	private TimeUnit timeoutTimeUnit = TimeUnit.MINUTES;

	public static SshSettings DEFAULT = new SshSettings();;
	
	private SshSettings() {
		this.wait = true;
		this.allowNonZeroExitState = false;
		this.maxRetries = 0;
		this.logOutput = true;
		this.logError = true;
		this.logInfo = true;
	}
	
	private SshSettings(boolean wait, boolean allowNonZeroExitState, int maxRetries, boolean logOutput, boolean logError, boolean logInfo, long timeOut, TimeUnit timeoutTimeUnit) {
		this.wait = wait;
		this.allowNonZeroExitState = allowNonZeroExitState;
		this.maxRetries = maxRetries;
		this.logOutput = logOutput;
		this.logError = logError;
		this.logInfo = logInfo;
		this.timeOut = timeOut;
		this.timeoutTimeUnit = timeoutTimeUnit;
	}


	public SshSettings maxRetries(int maxRetries) {
		return new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
	}

	public SshSettings logOutput(boolean logOutput) {
		return new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
	}

	public SshSettings logError(boolean logError) {
		return new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
	}

	public SshSettings allowNonZeroExitState(boolean allowNonZeroExitState) {
		return new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
	}

	public SshSettings logInfo(boolean logInfo) {
		return new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
	}

	public String getDefaultAnswer() {
		return defaultAnswer;
	}
	
	public SshSettings setDefaultAnswer(String defaultAnswer) {
		SshSettings sshSettings = new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeoutTimeUnit);
		sshSettings.defaultAnswer = defaultAnswer;
		return sshSettings;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public TimeUnit getTimeOutUnit() {
		return timeoutTimeUnit;
	}

	/**
	 * Sets how long SshChannel.exec waits for both streams to close, e.g. timeOut(30,
	 * TimeUnit.SECONDS); it then still polls about 11 seconds for the channel to close.
	 */
	public SshSettings timeOut(int timeOut, TimeUnit timeUnit) {
		SshSettings sshSettings = new SshSettings(wait, allowNonZeroExitState, maxRetries, logOutput, logError, logInfo, timeOut, timeUnit);
		sshSettings.setTimeOut(timeOut, timeUnit);
		return sshSettings;
	}

	private void setTimeOut(int timeOut, TimeUnit timeUnit) {
		this.timeOut = timeOut;
		this.timeoutTimeUnit = timeUnit;
	}

}
