/*
 * Keeps one Jetty WebSocket connection to url for async messages. connect replaces any earlier
 * client, waits for the upgrade and then for an endpoint id, and only then sets running.
 * setSession, given the live session, sends the auth object, starts a Heartbeat and releases
 * getLatch waiters. Incoming data reaches the AsyncCallback through newData, and onCloseReconnect
 * reconnects while running, which close clears.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeHttpAsyncTransport implements AsyncTransport {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(NodeHttpAsyncTransport.class);

	public final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * Created once and counted down by the first setSession, so later reconnects do not close it
	 * again.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private Session session;
	private AsyncCallback asyncCallback;
	protected EndPointId endPointId;
	/**
	 * Replaced on each connect; waitForEndPoint returns endPointId once this is counted down, so
	 * the id should be set before the count-down.
	 */
	protected CountDownLatch endPointIdLatch = new CountDownLatch(1);
	private ObjectNode auth;
	private String url;
	private WebSocketClient webSocketClient;
	private Heartbeat heartbeat;
	private WebSocket webSocket;
	private volatile boolean running;
	private HttpClient httpClient;

	public NodeHttpAsyncTransport(ObjectNode auth, AsyncCallback asyncCallback,
			String url, HttpClient httpClient) {
		super();
		this.auth = auth;
		this.asyncCallback = asyncCallback;
		this.url = url;
		this.httpClient = httpClient;
	}

	public void connect() throws InterruptedException, TimeoutException {

		// Reset first so that waitForEndPoint cannot return the endpoint of an earlier connection.
		endPointIdLatch = new CountDownLatch(1);
		endPointId = null;

		// The old client and heartbeat are stopped so a reconnect does not leave them running; any
		// exception here is swallowed.
		if (webSocketClient != null) {
			try {
				webSocketClient.stop();
				if (heartbeat != null) {
					heartbeat.shutdown();
				}
			} catch (Exception e) {
				// ignored, a new client is created below
			}
		}

		LOGGER.info("Creating new WebSocketClient for " + url);
		webSocketClient = new WebSocketClient();

		webSocket = new WebSocket(this);

		try {
			webSocketClient.start();

			ClientUpgradeRequest request = new ClientUpgradeRequest();
			Future<Session> futureSession = webSocketClient.connect(webSocket,
					URI.create(url), request);

			// Waits at most five seconds for the upgrade. On any failure, connect logs and throws,
			// leaving running unchanged.
			futureSession.get(5, TimeUnit.SECONDS);

		} catch (InterruptedException | TimeoutException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new IllegalStateException("No connection to " + url, e);
		}

		// The endpoint wait gets five seconds of its own after the upgrade, so connect can block
		// for about ten seconds in total.
		waitForEndPoint(5, TimeUnit.SECONDS);

		running = true;

	}

	public EndPointId waitForEndPoint(long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException {
		if (!endPointIdLatch.await(timeout, unit)) {
			throw new TimeoutException("No endpoint after " + timeout + " "
					+ unit.toString() + " for " + url);
		}
		return endPointId;
	}

	public CountDownLatch getLatch() {
		return latch;
	}

	/**
	 * Needs the session from setSession; an IOException is logged, not thrown.
	 */
	public void sendMessage(String text) {
		try {
			session.getRemote().sendString(text);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	public void send(ByteBuffer buffer) {
		try {
			session.getRemote().sendBytes(buffer);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Sends {"auth": auth} as one text message; serialisation errors are only logged.
	 */
	private void sendAuth(ObjectNode auth) {
		ObjectNode node = OBJECT_MAPPER.createObjectNode();
		node.set("auth", auth);
		StringWriter out = new StringWriter();
		try {
			OBJECT_MAPPER.writeValue(out, node);
			sendMessage(out.toString());

		} catch (JsonGenerationException e) {
			LOGGER.error("", e);
		} catch (JsonMappingException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * Clears running first so that onCloseReconnect does nothing afterwards, then stops the client
	 * with a one-second timeout and destroys it; connect must have created the client.
	 */
	public void close() {
		running = false;

		if (heartbeat != null) {
			heartbeat.shutdown();
		}

		if (session != null) {
			session.close();
		}

		try {
			webSocketClient.setStopTimeout(1000);
			webSocketClient.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		webSocketClient.destroy();

	}

	public EndPointId getEndPointId() {
		return endPointId;
	}

	public void setSession(Session session) {
		this.session = session;
		latch.countDown();
		sendAuth(auth);
		heartbeat = new Heartbeat(webSocket, session);
		heartbeat.start();
	}

	public void newData(String messageId, ResponseType responseType, byte[] data) {

		// Any Throwable from the callback is logged, so it does not reach the caller.
		if (asyncCallback != null) {
			try {
				asyncCallback.newData(messageId, responseType, data);
			} catch (Throwable t) {
				LOGGER.error("", t);
			}
		} else {
			LOGGER.error("No asyncCallback for " + messageId);
		}
	}

	/**
	 * Acts only while running; a failed reconnect is logged and running stays true, so a later
	 * call tries again.
	 */
	public void onCloseReconnect() {
		if (running) {
			LOGGER.info("WebSocket closed, reconnecting [" + url + "]");
			try {

				connect();

			} catch (InterruptedException e) {
				LOGGER.error("", e);
			} catch (TimeoutException | IllegalStateException e) {
				LOGGER.error("", e);
			}
		}

	}

}
