/*
 * Runs shell commands and transfers files over an SSH session it is handed, without disconnecting
 * that session. Each command or transfer opens its own exec or sftp channel and disconnects it
 * before returning, so the session stays usable for the next call. exec logs stdout and stderr
 * line by line while keeping the full text of each, retries as its SshSettings say, and returns
 * the captured stdout. mkdir, delete, install and mkdirIfNotExists are built on exec and exists.
 */
package nl.garririo.backplane.appbase.library.ssh;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import nl.garririo.backplanepublic.common.logging.Log;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class SshChannel implements AutoCloseable {

	private Session session;
	private Log log;

	public SshChannel(Session session, Log log) {
		this.session = session;
		this.log = log;
	}
	
	@Override
	public void close() throws SshException {
		
	}

	/**
	 * Uses the shared default settings: a single try, wait for the exit, log everything and fail
	 * on a non-zero exit status.
	 */
	public String exec(String command) throws SshException {
		return exec(command, SshSettings.DEFAULT);
	}
	
	/**
	 * Tries the command up to maxRetries + 1 times; with maxRetries 2 the tries are retry 0, 1 and
	 * 2, pausing retry seconds (0 s, then 1 s) after a failed connect or rejected exit status.
	 * Only stdout is returned; stderr is kept only for the exception thrown on the last failing
	 * try.
	 */
	public String exec(String command, SshSettings sshSettings) throws SshException {
		// Holds the text after the last newline seen, carried between write calls so that a line
		// split across two chunks is logged whole.
		StringBuilder output = new StringBuilder();
		StringBuilder completeOutput = new StringBuilder();
		
		StringBuilder completeError = new StringBuilder();
		if(sshSettings.logInfo) {
			log.info("Executing " + command);
		}
		for(int retry = 0; retry <= sshSettings.maxRetries; retry++) {
			ChannelExec channel = null;
			// Cleared at the start of each try, so the returned and reported text come from the
			// last attempt only.
			completeOutput.setLength(0);
			completeError.setLength(0);
			try  {
				// Each of the two stream close() calls counts this down once, so the await below
				// ends when both streams are closed or when the timeout runs out.
				CountDownLatch countDownLatch = new CountDownLatch(2);
				channel = (ChannelExec) session.openChannel("exec");
				channel.setPty(true);
				channel.setCommand(command);
				
				StringBuilder error = new StringBuilder();
				OutputStream outputStream = new OutputStream() {

					@Override
					public void write(int b) throws IOException {}

					// Decodes the chunk as UTF-8, adds it to the full capture, logs every complete
					// line and keeps the rest; chunks "ab\nc" then "d\n" log "ab" and then "cd".
					@Override
					public synchronized void write(byte[] data, int offset, int len) throws IOException {
						String stringData = new String(data, offset, len, Charsets.UTF_8);
						completeOutput.append(stringData);
						output.append(stringData);
						String remainingString = output.toString();
						String oneLine = null;
						while (remainingString.contains("\n")) {
							oneLine = remainingString.substring(0,
									remainingString.indexOf("\n"));
							remainingString = remainingString.substring(remainingString.indexOf("\n") + 1);
							if(sshSettings.logOutput) {
								log.info(oneLine);
							}
						}
						output.delete(0, output.length());
						output.append(remainingString);
					}

					@Override
					public void close() throws IOException {
						countDownLatch.countDown();
					}
				};

				// Same line splitting as stdout, but into error and completeError, logged at error
				// level when logError is set.
				OutputStream errorStream = new OutputStream() {

					@Override
					public void write(int b) throws IOException {}

					@Override
					public synchronized void write(byte[] data, int offset, int len) throws IOException {
						String stringData = new String(data, offset, len, Charsets.UTF_8);
						error.append(stringData);
						completeError.append(stringData);
						String remainingString = error.toString();
						String oneLine = null;
						while (remainingString.contains("\n")) {
							oneLine = remainingString.substring(0, remainingString.indexOf("\n"));
							remainingString = remainingString.substring(remainingString.indexOf("\n") + 1);
							if (sshSettings.logError) {
								log.error(oneLine);
							}
						}
						error.delete(0, error.length());
						error.append(remainingString);
					}

					@Override
					public void close() throws IOException {
						countDownLatch.countDown();
					}
				};

				channel.setOutputStream(outputStream);
				channel.setErrStream(errorStream);

				// A failed connect is logged, then retried after a pause of retry seconds; on the
				// last try it is thrown as SshException.
				try {
					channel.connect();
				} catch (JSchException e) {
					if (sshSettings.logError) {
						log.error(e);
					}
					if (retry >= sshSettings.maxRetries) {
						throw new SshException(e.getMessage(), e);
					}
					try {
						Thread.sleep(retry * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}

				if (sshSettings.wait) {
					boolean ready = false;
		
					try {
						// The await result is not checked, so after a timeout the code still polls
						// for the close and reads the exit status.
						countDownLatch.await(sshSettings.getTimeOut(), sshSettings.getTimeOutUnit());
						try {
							outputStream.flush();
							errorStream.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						int count = 0;
						// Polls isClosed once a second, 11 checks for count 0 to 10, about 11
						// seconds, because JSch reports exit status -1 until the channel has
						// closed.
						do {
							if (channel.isClosed()) {
								ready = true;
								break;
							}
							if(sshSettings.logInfo) {
								log.info("Waiting for channel to close");
							}
							count++;
							Thread.sleep(1000);
						} while (count <= 10);
		
						if (!ready) {
							log.error("Channel doesn't seem to close");
						}
		
					} catch (InterruptedException e) {
						// Restores the interrupt flag before wrapping, so callers can still see
						// that the thread was interrupted.
						log.error(e);
						Thread.currentThread().interrupt();
						throw new SshException("Interrupted while executing " + command, e);
					}
		
					// A non-zero status counts as success when allowNonZeroExitState is set;
					// otherwise the last try throws with both captures attached.
					if (channel.getExitStatus() == 0 || sshSettings.allowNonZeroExitState) {
						return completeOutput.toString();
					} else {
						if (retry >= sshSettings.maxRetries) {
							throw new SshException("No exit status 0, but " + channel.getExitStatus() + " from calling " + command, completeOutput.toString(), completeError.toString());
						}
						if(sshSettings.logInfo) {
							log.info("Retrying " + command);
						}
						try {
							Thread.sleep(retry * 1000);
						} catch (InterruptedException e) {
						}
					}
				} else {
					// Without wait, returns whatever stdout arrived before this point, possibly
					// none; the finally block then disconnects the channel.
					return completeOutput.toString();
				}

			} catch (JSchException e) {
				throw new SshException(e.getMessage(), e);
			} finally {
				// Runs on every path, including return and throw, so no try leaves its exec
				// channel open.
				if(channel != null) {
					channel.disconnect();
				}
			}
		}
		// Reached only when maxRetries is negative and the loop never runs, giving an empty
		// string, because the last try always returns or throws.
		return completeOutput.toString();
	}

	/**
	 * The caller's stream receives the remote file and is not closed here.
	 */
	public void copyFromRemoteServer(String from, OutputStream outputStream) throws IOException, JSchException, SftpException {
	
		ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
		channelSftp.connect();
	
		try {
			channelSftp.get(from, outputStream);
		} finally {
			channelSftp.disconnect();
		}
	
	}

	/**
	 * Holds the whole download in memory before decoding it as UTF-8.
	 */
	public String getTextFile(String path) throws IOException, JSchException, SftpException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		copyFromRemoteServer(path, outputStream);
		return new String(outputStream.toByteArray(),Charsets.UTF_8);
	}

	/**
	 * Splits the target at its last slash, changes into that directory and writes the file name
	 * there; /etc/app/conf.yml becomes cd /etc/app and put conf.yml, and a path without a slash
	 * goes into the sftp start directory.
	 */
	public void copyToRemoteServer(String to, long size, InputStream inputStream) throws IOException, JSchException, SftpException {
	
		ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
		channelSftp.connect();
	
		try {
			if(to.contains("/")) {
				channelSftp.cd(to.substring(0, to.lastIndexOf("/")));
				to = to.substring(to.lastIndexOf("/") + 1);
			}
			channelSftp.put(inputStream, to);
		} finally {
			channelSftp.disconnect();
		}
	
	}

	public void copyToRemoteServer(String to, String data) throws IOException, JSchException, SftpException {
		copyToRemoteServer(to, data.getBytes(Charsets.UTF_8));
	}

	/**
	 * Same directory split as the stream version, with the bytes wrapped in an in-memory stream.
	 */
	public void copyToRemoteServer(String to, byte[] data) throws IOException, JSchException, SftpException {
	
		ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
		channelSftp.connect();
	
		try {
			if(to.contains("/")) {
				channelSftp.cd(to.substring(0, to.lastIndexOf("/")));
				to = to.substring(to.lastIndexOf("/") + 1);
			}
			channelSftp.put(new ByteArrayInputStream(data), to);
		} finally {
			channelSftp.disconnect();
		}
	
	}

	public void write(String path, String data) {
		
	}

	/**
	 * Any exception from stat, for a missing path or any other reason, counts as not existing;
	 * only failures to open or connect the channel propagate.
	 */
	public boolean exists(String path) throws JSchException, SftpException {
		ChannelSftp channelSftp = (ChannelSftp) session.openChannel("sftp");
		channelSftp.connect();
	
		try {
			SftpATTRS stat = null;
			try {
				stat = channelSftp.stat(path);
			} catch (Exception e) {
				// Do nothing
			}
			return (stat != null);
		} finally {
			channelSftp.disconnect();
		}
		
	}

	public void mkdir(String directory) throws SshException {
		// A non-zero exit, e.g. when the directory already exists, is returned as success instead
		// of thrown.
		exec("mkdir " + directory, SshSettings.DEFAULT.allowNonZeroExitState(true));
	}
	
	public void delete(String file) throws SshException {
		// As with mkdir, a failing rm produces no exception.
		exec("rm " + file, SshSettings.DEFAULT.allowNonZeroExitState(true));
	}

	public void install(String... packages) throws SshException {
		// Default settings apply, so a non-zero exit from apt-get throws SshException after its
		// single try.
		exec("apt-get install -y " + Joiner.on(" ").join(packages));
	}

	/**
	 * Checks over sftp and then creates over exec, each on its own channel of the same session.
	 */
	public void mkdirIfNotExists(String directory) throws JSchException, SftpException, SshException {
		if(!exists(directory)) {
			mkdir(directory);
		}
	}

}
