/*
 * Owns a JSch session to one host on port 22. connect opens it with strict host key checking,
 * retries refused or timed-out connects, then proves it works by running ls through an SshChannel.
 * Username and address are stored so reconnect can reopen the session later. exec runs a command
 * on its own exec channel, capturing both streams into one text and reconnecting when the session
 * has dropped, and the sftp helpers copy files in either direction. openSshChannel hands the live
 * session to SshChannel, and close disconnects the shell channel and the session.
 */
package nl.garririo.backplane.appbase.library.ssh;

import com.google.common.base.Charsets;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.logging.Log;

public class SshClient implements AutoCloseable {

	private JSch jSch;
	private Session session;
	private Log log;
	/**
	 * Opened after each successful connect and disconnected only in close; nothing here connects
	 * it.
	 */
	private Channel shellChannel;
	private String username;
	private String address;

	public SshClient(JSch jSch, Log log) {
		this.jSch = jSch;
		this.log = log;
	}

	/**
	 * Needs an earlier connect to have stored username and address; uses default settings, so only
	 * one connect attempt is made.
	 */
	public void reconnect() throws SshException {
		connect(username, address, SshSettings.DEFAULT);
	}

	public void connect(String username, String address) throws SshException {
		// Allows 11 connect attempts, pausing 1 s, 2 s, ... up to 10 s between them, about 55
		// seconds of waiting in all.
		connect(username, address, SshSettings.DEFAULT.maxRetries(10));
	}

	
	public void connect(String username, String address, SshSettings sshSettings) throws SshException {
		this.username = username;
		this.address = address;
		Properties properties = new Properties();
		// With strict checking JSch refuses any host whose key is not already in its known hosts
		// store, and that failure ends up as SshConnectException.
		properties.put("StrictHostKeyChecking", "yes");

		try {
			session = jSch.getSession(username, address, 22);
			// A 2000 ms timeout, which also bounds each connect attempt.
			session.setTimeout(2000);

			try {
				session.setConfig(properties);

				for (int retries = 0; retries <= sshSettings.maxRetries; retries++) {
					try {
						log.info("Connecting SSH (" + retries + ")");
						session.connect();
						break;
					} catch (JSchException e) {
						// Only refused connections or messages containing "timeout" are retried;
						// any other failure, such as rejected authentication, is logged and thrown
						// at once as SshConnectException.
						if (e.getCause() instanceof java.net.ConnectException || e.getMessage().contains("timeout")) {

							if (retries >= sshSettings.maxRetries) {
								throw e;
							}
							try {
								Thread.sleep((1 + retries) * 1000);
							} catch (InterruptedException e1) {
								if (sshSettings.logError) {
									log.error(e1);
								}
							}
						} else {
							if (sshSettings.logError) {
								log.error(e);
							}
							throw new SshConnectException(e.getMessage(), e);
						}
					}
				}
				
				// False only when maxRetries is negative and no attempt ran, in which case connect
				// returns without error.
				if(session.isConnected()) {
					shellChannel = session.openChannel("shell");
					log.info("Successfully connected");
					try (SshChannel sshChannel = openSshChannel()) {
						// Runs ls with all logging off and the caller's retry count, so a session
						// that connects but cannot run commands makes connect throw.
						sshChannel.exec("ls", sshSettings.logInfo(false).logError(false).logOutput(false));
					} catch (SshException e) {
						throw e;
					}
				}
			} catch (JSchException e) {
				// Every JSchException from here, whatever its cause or message, becomes
				// SshConnectException with the same message.
				if (e.getCause() instanceof ConnectException || e.getCause() instanceof NoRouteToHostException) {
					throw new SshConnectException(e.getMessage(), e);
				} else {
					if (e.getMessage().equals("Auth fail")) {
						throw new SshConnectException(e.getMessage(), e);
					}
					throw new SshConnectException(e.getMessage(), e);
				}
			}

		} catch (JSchException e) {
			throw new SshConnectException(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// Each part is disconnected only if it was created, so close also works on a client that
		// never connected; the log line is written either way.
		if(shellChannel != null) {
			shellChannel.disconnect();
		}
		log.info("Connection to " + address + " closed");
		if (session != null) {
			session.disconnect();
		}
	}

	/**
	 * Unlike SshChannel.exec, takes plain arguments, waits at most 10 minutes for the streams,
	 * sets no pty and puts stderr into the returned text. Tries up to maxRetries + 1 times.
	 */
	public String exec(String command, boolean wait, boolean allowNonZeroExitState, int maxRetries) throws SshException {
		StringBuilder output = new StringBuilder();
		StringBuilder completeOutput = new StringBuilder();

		log.info("Executing " + command);
		for(int retry = 0; retry <= maxRetries; retry++) {
			ChannelExec channel = null;
			completeOutput.setLength(0);
			log.info("Opening exec channel (" + retry + ")");
			try {
				channel = (ChannelExec) session.openChannel("exec");
			} catch (JSchException e) {
				log.error(e);
				// If the session has dropped, reconnect reopens it from the stored username and
				// address; a reconnect failure escapes at once as SshException, otherwise the next
				// try opens a new channel after a pause of retry seconds.
				if(e.getMessage().equals("session is down") && retry <= maxRetries) {
					reconnect();
				}
				if (retry >= maxRetries) {
					throw new SshException(e.getMessage(), e);
				}
				try {
					Thread.sleep(retry * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			try  {
				CountDownLatch countDownLatch = new CountDownLatch(2);
				channel.setCommand(command);
				
				StringBuilder error = new StringBuilder();
				OutputStream outputStream = new OutputStream() {
	
					@Override
					public void write(int b) throws IOException {}
	
					@Override
					public synchronized void write(byte[] data, int offset, int len) throws IOException {
						String stringData = new String(data, offset, len, Charsets.UTF_8);
						completeOutput.append(stringData);
						output.append(stringData);
						String remainingString = output.toString();
						String oneLine = null;
						while (remainingString.contains("\n")) {
							oneLine = remainingString.substring(0, remainingString.indexOf("\n"));
							remainingString = remainingString.substring(remainingString.indexOf("\n") + 1);
							log.info(oneLine);
						}
						output.delete(0, output.length());
						output.append(remainingString);
					}
	
					@Override
					public void close() throws IOException {
						countDownLatch.countDown();
					}
				};
	
				OutputStream errorStream = new OutputStream() {
	
					@Override
					public void write(int b) throws IOException {}
	
					@Override
					public synchronized void write(byte[] data, int offset, int len) throws IOException {
						String stringData = new String(data, offset, len, Charsets.UTF_8);
						error.append(stringData);
						// stderr goes into completeOutput too, so the returned text holds both
						// streams in arrival order.
						completeOutput.append(stringData);
						String remainingString = error.toString();
						String oneLine = null;
						while (remainingString.contains("\n")) {
							oneLine = remainingString.substring(0, remainingString.indexOf("\n"));
							remainingString = remainingString.substring(remainingString.indexOf("\n") + 1);
							log.error(oneLine);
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
	
				try {
					channel.connect();
				} catch (JSchException e) {
					log.error(e);
					// Unlike a failed channel open, a failed connect goes on to the next try with
					// no pause.
					if (retry >= maxRetries) {
						throw new SshException(e.getMessage(), e);
					}
					continue;
				}
	
				if (wait) {
					boolean ready = false;
					try {
						// The 10 minute limit is fixed here, and as in SshChannel the await result
						// is not checked.
						countDownLatch.await(10, TimeUnit.MINUTES);
						try {
							outputStream.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						int count = 0;
						do {
							if (channel.isClosed()) {
								ready = true;
								break;
							}
							log.info("Waiting for channel to close");
							count++;
							Thread.sleep(1000);
						} while (count <= 10);
						if (!ready) {
							log.error("Channel doesn't seem to close");
						}
		
					} catch (InterruptedException e) {
						log.error(e);
						Thread.currentThread().interrupt();
						throw new SshException("Interrupted while executing " + command, e);
					}
		
					// Exit status decides as in SshChannel, but the exception thrown on the last
					// try carries no captured text.
					if (channel.getExitStatus() == 0 || allowNonZeroExitState) {
						return completeOutput.toString();
					} else {
						if (retry >= maxRetries) {
							throw new SshException("No exit status 0, but " + channel.getExitStatus() + " from calling " + command);
						}
						log.info("Retrying " + command);
						try {
							Thread.sleep(retry * 1000);
						} catch (InterruptedException e) {
						}
					}
				} else {
					return completeOutput.toString();
				}
			} finally {
				// channel is never null here, because a failed open continues or throws before
				// this try block.
				channel.disconnect();
			}
			
		}
		
		// Reached only for a negative maxRetries, returning empty text.
		return completeOutput.toString();
	}

	/**
	 * Splits the target at its last slash as SshChannel does: cd into the directory part, then put
	 * the file name.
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

	/**
	 * The caller's stream receives the file and is not closed here.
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
	 * The returned channel shares this client's session, so it stops working once this client is
	 * closed.
	 */
	public SshChannel openSshChannel() throws SshException {
		if(session.isConnected()) {
			return new SshChannel(session,log);
		} else {
			throw new SshException("Session is closed");
		}
	}

	/**
	 * Reads the live JSch state, which turns false after a drop; unlike exec, this does not
	 * reconnect.
	 */
	public boolean isConnected() {
		return session.isConnected(); 
	}

}
