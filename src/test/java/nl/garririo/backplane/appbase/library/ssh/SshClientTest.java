package nl.garririo.backplane.appbase.library.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.logging.Log;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SshClient and SshChannel against an SSH server started on 127.0.0.1:22 that logs in by public key, runs
 * commands with {@code sh -c} and serves SFTP.
 */
class SshClientTest {

	private static final String USER = "test";
	private static final JSch JSCH = new JSch();
	private static final Log LOG = new Log(SshClientTest.class);
	private static SshServer server;

	@TempDir
	Path folder;

	@BeforeAll
	static void startServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair userKey = generator.generateKeyPair();
		String pem = "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(userKey.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n";
		JSCH.addIdentity(USER, pem.getBytes(StandardCharsets.US_ASCII), null, null);

		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(22);
		KeyPair hostKey = generator.generateKeyPair();
		// the client only talks to hosts whose key its JSch knows
		JSCH.setKnownHosts(new ByteArrayInputStream(("127.0.0.1 " + PublicKeyEntry.toString(hostKey.getPublic())).getBytes(StandardCharsets.US_ASCII)));
		server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
		server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop(true);
	}

	private static SshClient connect() throws SshException {
		SshClient client = new SshClient(JSCH, LOG);
		client.connect(USER, "127.0.0.1");
		return client;
	}

	@Test
	void connectAndRun() throws Exception {
		SshClient client = connect();
		assertTrue(client.isConnected());
		assertEquals("hello\n", client.exec("echo hello", true, false, 0));
		client.close();
		assertFalse(client.isConnected());
		// no channel can be opened on the closed session, and that is not taken for an empty output
		assertThrows(SshException.class, () -> client.exec("echo hello", true, false, 0));
		client.close();
	}

	@Test
	void retriedCommandReturnsOnlyTheLastOutput() throws Exception {
		String failOnce = "echo try; [ -e %s ] || { touch %1$s; exit 1; }";
		try (SshClient client = connect(); SshChannel channel = client.openSshChannel()) {
			assertEquals("try\n", client.exec(String.format(failOnce, folder.resolve("a")), true, false, 1));
			assertEquals("try", channel.exec(String.format(failOnce, folder.resolve("b")), SshSettings.DEFAULT.maxRetries(1)).strip());
		}
	}

	@Test
	void interruptStopsTheCommand() throws Exception {
		try (SshClient client = connect(); SshChannel channel = client.openSshChannel()) {
			Thread thread = Thread.currentThread();
			CompletableFuture.runAsync(thread::interrupt, CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
			assertThrows(SshException.class, () -> channel.exec("sleep 10"));
			assertTrue(Thread.interrupted());
		}
	}

	@Test
	void channelCommands() throws Exception {
		try (SshClient client = connect(); SshChannel channel = client.openSshChannel()) {
			assertEquals("hi", channel.exec("echo hi").strip());

			SshException e = assertThrows(SshException.class, () -> channel.exec("echo out; exit 3"));
			assertEquals("out", e.getOutput().strip());
			assertEquals("out", channel.exec("echo out; exit 3", SshSettings.DEFAULT.allowNonZeroExitState(true)).strip());

			String dir = folder.resolve("sub").toString();
			assertFalse(channel.exists(dir));
			channel.mkdirIfNotExists(dir);
			channel.mkdirIfNotExists(dir);
			assertTrue(channel.exists(dir));
			channel.copyToRemoteServer(dir + "/file", "x");
			assertTrue(channel.exists(dir + "/file"));
			channel.delete(dir + "/file");
			assertFalse(channel.exists(dir + "/file"));
		}
	}

	@Test
	void copy() throws Exception {
		String path = folder.resolve("data.txt").toString();
		byte[] data = "line 1\nline \u00e9\n".getBytes(StandardCharsets.UTF_8);
		try (SshClient client = connect(); SshChannel channel = client.openSshChannel()) {
			client.copyToRemoteServer(path, data);
			assertEquals(new String(data, StandardCharsets.UTF_8), channel.getTextFile(path));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			client.copyFromRemoteServer(path, out);
			assertArrayEquals(data, out.toByteArray());
		}
	}

	@Test
	void refused() {
		// the server listens on 127.0.0.1 only; no retries, so the refusal is thrown at once
		assertThrows(SshConnectException.class, () -> new SshClient(JSCH, LOG).connect(USER, "127.0.0.2", SshSettings.DEFAULT));
		// a session that cannot even be made (no host) is refused too
		assertThrows(SshConnectException.class, () -> new SshClient(JSCH, LOG).connect(USER, null, SshSettings.DEFAULT));
		// a JSch that does not know the server's host key refuses it
		JSch stranger = new JSch();
		stranger.setIdentityRepository(JSCH.getIdentityRepository());
		assertThrows(SshConnectException.class, () -> new SshClient(stranger, LOG).connect(USER, "127.0.0.1", SshSettings.DEFAULT));
	}

}
