/*
 * Carries node traffic over a Jetty WebSocket. The constructor derives a ws or wss address ending
 * in /wsuc and connects at once. Sending goes straight to CommunicationWebSocket, and incoming
 * data is passed on to the registered AsyncCallback. connect replaces any earlier client and
 * returns a future tied to a latch, which setEndPointId counts down when the server assigns this
 * endpoint its id.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.Heartbeat;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamSendException;
import nl.garririo.backplanepublic.common.TransportException;

import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketNodeTransport implements NodeTransport {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketNodeTransport.class);

	private String name;

	private HttpHost target;

	/**
	 * Replaced on each connect; it holds a count of 1 until the endpoint id arrives.
	 */
	private CountDownLatch endPointIdLatch;

	/**
	 * Set only after a successful handshake.
	 */
	private volatile boolean running;

	private Heartbeat heartbeat;

	private WebSocketClient client;

	private CommunicationWebSocket webSocket;

	private EndPointId endPointId;

	private EndPointId pendingEndPointId;

	private String dest;

	private AsyncCallback asyncCallback;

	public WebSocketNodeTransport(final String scheme, final String hostname, final int port, final String name)
			throws InterruptedException, ExecutionException, TimeoutException {
		LOGGER.info("New transport " + scheme + "://" + hostname + ":" + port + " (" + name + ")");
		this.name = name;
		target = new HttpHost(scheme, hostname, port);
		dest = (target.getSchema().equals("https") ? "wss" : "ws") + "://";
		dest += target.getHost();
		if (!(target.getSchema().equals("https") && (port == 443))
				&& !(target.getSchema().equals("http") && (port == 80))) {
			dest += ":" + port;
		}
		dest += "/wsuc";
		connect();
	}

	@Override
	public void close() throws Exception {
		if (heartbeat != null) {
			heartbeat.shutdown();
		}
		if (client != null) {
			client.stop();
		}
	}

	@Override
	public Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException {
		endPointIdLatch = new CountDownLatch(1); // also indicates we are waiting for a EndPointId
		endPointId = null;
		if (client != null) {
			try {
				client.stop();
				if (heartbeat != null) {
					heartbeat.shutdown();
				}
			} catch (final Exception e) {
				// NOP
			}
		}
		LOGGER.info("Creating new WebSocketClient for " + dest);
		client = new WebSocketClient();
		webSocket = new CommunicationWebSocket(this);
		try {
			client.start();
			final ClientUpgradeRequest request = new ClientUpgradeRequest();
			// Waits at most 5 seconds for the handshake. On a failure no endpoint id will count the
			// latch down, so it is logged, the client is stopped and the failure is thrown.
			client.connect(webSocket, URI.create(dest), request).get(5, TimeUnit.SECONDS);
		} catch (final InterruptedException | ExecutionException | TimeoutException e) {
			LOGGER.error(e.getMessage());
			LifeCycle.stop(client);
			throw e;
		} catch (final Exception e) {
			LOGGER.error(e.getMessage());
			LifeCycle.stop(client);
			throw new ExecutionException(e);
		}
		running = true;
		// This future depends on setEndPointId, not on the handshake, which has already finished
		// here.
		return new CountdownCompletableFuture(endPointIdLatch);
	}

	@Override
	public nl.garririo.backplane.ByteBufferHolder execute(final byte[] bytes) throws IOException, InterruptedException,
			ExecutionException, TransportException {
		// Hands the bytes to the current socket, the one created by the latest connect.
		webSocket.send(bytes);
		return null;
	}

	@Override
	public void setAsyncCallback(final AsyncCallback asyncCallback) {
		this.asyncCallback = asyncCallback;
	}

	@Override
	public void connectAsync(final ObjectNode auth) {

	}

	@Override
	public void sendStream(final String key, final ByteSource source)
			throws StreamAlreadyRegisteredException, StreamSendException, ExecutionException {

	}

	@Override
	public EndPointId getOwnEndpointId() {
		return endPointId;
	}

	@Override
	public Future<Void> receiveStream(final String key, final OutputStream stream) {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setNodeClient(final Object object) {

	}

	public void onOpen() {
	}

	public void newData(final String id, final ResponseType type, final byte[] data) {
		// Passes incoming data on unchanged; NodeClient wraps it as an update and routes it by id.
		asyncCallback.newData(id, type, data);
	}

	public void setEndPointId(final EndPointId endPointId) {
		// The id is stored before the latch is released, so a thread waiting on the latch sees it
		// set.
		this.endPointId = endPointId;
		endPointIdLatch.countDown();
	}

	public void onCloseReconnect() {
		LOGGER.error("TODO");
	}
}
