/*
 * Client side of a node. It builds requests stamped with this node's UUID, an auth and the
 * transport's own endpoint id, wraps them in AsyncTask objects kept in a shared map by request id,
 * and sends them through a NodeTransport. The transport calls back into newData with each incoming
 * update, which is matched to its task by id and queued so one notification thread applies updates
 * in arrival order. executeSync and the login methods build on this path by running a task and
 * blocking on its response. A successful login stores the returned auth for later requests and
 * hands it to the transport.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.client.auth.Auth;
import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.ClientNodeInterface;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.InputStreamStreamDescriptor;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.RequestFactory;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingException;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.garririo.backplanepublic.common.UrlStreamDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeClient implements AutoCloseable, AsyncCallback, RequestFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);

	/**
	 * Tasks keyed by request id. createAsyncTask and get add entries; executeSync removes its own
	 * when it returns, and the notification thread removes a task once its final reply is handled.
	 * The map is synchronized because the transport thread reads it while callers write to it.
	 */
	private final Map<String, AsyncTask> asyncCalls = Collections.synchronizedMap(new HashMap<String, AsyncTask>());

	private NodeTransport nodeTransport;

	private LightContainerInterface node;

	/**
	 * Used by createRequest() and the newRequest methods. It stays null until setAuth or a
	 * successful login sets it.
	 */
	private ObjectNode auth;

	// pending notifications, processed in order by the notification processor thread
	private final LinkedBlockingQueue<Runnable> notificationQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Set by close and volatile, so newData and the notification thread see it without locking.
	 * Once it is set, newData drops updates and the notification loop stops after its current
	 * task.
	 */
	private volatile boolean closed = false;

	/**
	 * May be null, as with the transport-only constructor; it is set on each request built here.
	 */
	private final UUID nodeUuid;

	/**
	 * Stays null until start runs, which is why close checks for null.
	 */
	private Thread notificationProcessorThread;

	/**
	 * Sets only the UUID; the transport and node stay null in this form.
	 */
	public NodeClient(final UUID nodeUuid) {
		this.nodeUuid = nodeUuid;
	}

	/**
	 * Wraps the given stream manager in an anonymous ClientNodeInterface. It registers this client
	 * as the transport's callback, so incoming data reaches newData, and then starts the
	 * notification thread.
	 */
	public NodeClient(final NodeTransport nodeTransport, final UUID nodeUuid, final StreamManager streamManager)
			throws IOException {
		this(nodeUuid);
		this.nodeTransport = nodeTransport;
		this.node = new ClientNodeInterface(streamManager) {
		};
		nodeTransport.setAsyncCallback(this);
		start();
	}

	/**
	 * Starts the single thread that drains notificationQueue in order. A failing task is logged
	 * and the loop goes on. The loop ends when close interrupts the blocked take, and that
	 * interruption is logged only when close was not the cause.
	 */
	private void start() {
		notificationProcessorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!closed) {
						final Runnable runnable = notificationQueue.take();
						try {
							runnable.run();
						} catch (final Throwable e) {
							LOGGER.error("", e);
						}
					}
				} catch (final InterruptedException e) {
					if (!closed) {
						LOGGER.error("", e);
					}
				}
			}
		});
		notificationProcessorThread.setName("NodeClient notification processor");
		notificationProcessorThread.start();
	}

	public NodeClient(final NodeTransport nodeTransport, final UUID nodeUuid) throws IOException {
		this(nodeUuid);
		this.nodeTransport = nodeTransport;
		// Streams default to a manager on the relative path streams, resolved against the working
		// directory.
		this.node = new ClientNodeInterface(new StreamManager(Paths.get("streams"))) {
		};
		nodeTransport.setAsyncCallback(this);
		start();
	}

	public NodeClient(final NodeTransport transport) throws IOException {
		// The cast selects the UUID overload; a bare null would be ambiguous with the
		// LightContainerInterface overload.
		this(transport, (UUID) null);
	}

	public NodeClient(final NodeTransport nodeTransport, final LightContainerInterface node) throws IOException {
		// The UUID is taken from the given node, so node must not be null.
		this(node.getNodeUuid());
		this.nodeTransport = nodeTransport;
		this.node = node;
		nodeTransport.setAsyncCallback(this);
		start();
	}

	/**
	 * Creates a NodeClient connecting to the specified uri.
	 *
	 * @param uri
	 *            .
	 * @throws Exception
	 *             .
	 */
	public NodeClient(final String uri) throws Exception {
		// Passes no UUID and the transport name unknown, and so shares the five second connection
		// limit of the three-argument constructor.
		this(uri, null, "unknown");
	}

	/**
	 * Asks the connected node for its own info. The request carries a 10 second timeout while the
	 * local wait allows one minute. Unlike executeSync, it does not check the response for an
	 * error node before returning the object output.
	 */
	public ObjectNode getThisNodeInfo() throws ExecuteException {
		final Request request = createRequest();
		request.setTaskName("GetThisNodeInfo");
		request.setTimeOut(10, TimeUnit.SECONDS);
		final ClientTask t = createAsyncTask(request);
		t.exec();
		try {
			return t.await(1, TimeUnit.MINUTES).getObjectOutput();
		} catch (final InterruptedException e) {
			throw new ExecuteException(ClientErrorCode.INTERRUPTED);
		}
	}

	/**
	 * Builds its own HTTP transport from the URI instead of taking one.
	 */
	public NodeClient(final String uri, final UUID nodeUuid, final String transport) throws Exception {
		this(nodeUuid);
		this.node = new ClientNodeInterface(new StreamManager(Paths.get("streams"))) {
		};
		// Scheme, host and port come from the URI; a URI without an explicit port yields -1 here.
		final URI serverUri = URI.create(uri);
		final HttpAsyncTransportHighLevel httpAsyncTransportHighLevel = new HttpAsyncTransportHighLevel(
				serverUri.getScheme(), serverUri.getHost(), serverUri.getPort(), transport);
		this.nodeTransport = httpAsyncTransportHighLevel;
		httpAsyncTransportHighLevel.setAsyncCallback(this);
		// Blocks up to 5 seconds for the connection. A timeout leaves the constructor with an
		// exception before start(), so no notification thread is created; the transport and the
		// node are closed first.
		try {
			httpAsyncTransportHighLevel.connect().get(5, TimeUnit.SECONDS);
		} catch (final Exception e) {
			close();
			throw e;
		}
		start();
	}

	/**
	 * Does not delegate to the UUID constructor, so it assigns the final nodeUuid itself. The UUID
	 * given here need not match the node's own.
	 */
	public NodeClient(final LightContainerInterface lightContainerInterface, final NodeTransport nodeTransport,
			final UUID nodeUuid) throws IOException {
		this.node = lightContainerInterface;
		this.nodeTransport = nodeTransport;
		this.nodeUuid = nodeUuid;
		nodeTransport.setAsyncCallback(this);
		start();
	}

	/**
	 * Sets closed first so newData stops queueing. It then closes the transport, ignoring any
	 * failure, interrupts the notification thread and closes the node when it is a
	 * ClientNodeInterface. When called from the connecting constructor, the thread is still null.
	 */
	@Override
	public void close() throws InterruptedException {
		closed = true;
		try {
			nodeTransport.close();
		} catch (final Exception e) {
			// NOP
		}
		if (notificationProcessorThread != null) {
			notificationProcessorThread.interrupt();
		}
		if (node instanceof ClientNodeInterface) {
			((ClientNodeInterface) node).close();
		}
	}

	/**
	 * Defaults to 60 minutes
	 *
	 * @param request
	 * @return
	 * @throws IOException
	 * @throws ExecuteException
	 */
	public Response executeSync(final Request request) throws IOException, ExecuteException {
		return executeSync(request, 60, TimeUnit.MINUTES);
	}

	/**
	 * Marks the request synchronous and uses the given time both as the request's own timeout and
	 * as the local wait. An error node in the response becomes an ExecuteException. Example:
	 * executeSync(r, 10, SECONDS) sends with a 10 second timeout and blocks up to 10 seconds.
	 */
	public Response executeSync(final Request request, final long timeOut, final TimeUnit timeUnit)
			throws IOException, ExecuteException {
		request.setSync(true);
		request.setTimeOut(timeOut, timeUnit);
		final ClientTask t = createAsyncTask(request);
		try {
			t.addResponseListener(new ResponseListener() {
				@Override
				public void response(final Response response) {

				}

			});
			t.exec();
			final Response response = t.await(timeOut, timeUnit);
			if (response.getErrorNode() != null) {
				throw new ExecuteException(response.getErrorNode());
			}
			return response;
		} catch (final InterruptedException e) {
			LOGGER.error("", e);
			throw new ExecuteException(CommonErrorCode.INTERRUPTED, e);
		} finally {
			// Nothing else holds this task, so it leaves the map however the wait ended.
			asyncCalls.remove(request.getId());
		}
	}

	/**
	 * Uses the request's own timeout when it has a time unit, otherwise 10 minutes. Either way the
	 * value is written back onto the request.
	 */
	public ClientTask createAsyncTask(final Request request) {
		if (request.getTimeUnit() != null) {
			return createAsyncTask(request, request.getTimeOut(), request.getTimeUnit());
		} else {
			return createAsyncTask(request, 10, TimeUnit.MINUTES);
		}
	}

	public ClientTask createAsyncTask(final Request request, final long timeOut, final TimeUnit timeUnit) {
		request.setTimeOut(timeOut, timeUnit);
		final AsyncTask asyncCall = new AsyncTask(node, nodeTransport, request);
		// The task is registered before it is returned, so updates carrying its id can be routed.
		// Ids not in the map are logged and dropped by newData, which removes the task again once
		// its reply is handled.
		asyncCalls.put(asyncCall.getId(), asyncCall);
		return asyncCall;
	}

	@Override
	public void newData(final String id, final ResponseType type, final byte[] data) {
		// wrap the received data in an update and dispatch it
		newData(JsonUpdate.create(type, data));
	}

	/**
	 * Uses the given auth instead of the stored one. The endpoint id stays unset without a
	 * transport; with a WebSocket transport it is null until the server has assigned one.
	 */
	@Override
	public Request createRequest(final ObjectNode auth) {
		final Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}

	@Override
	public Request newRequest() {
		final Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}

	@Override
	public Request newRequest(final String taskName) {
		final Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}

	@Override
	public Request newRequest(final String project, final String taskName) {
		final Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.setProject(project);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if (nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}

	@Override
	public ClientTask create(final Request request) throws RoutingException {
		return null;
	}

	/**
	 * Hands this client to the Auth object, which performs the authentication.
	 */
	public void autenticate(final Auth auth) throws NodeClientException {
		auth.authenticate(this);
	}

	/**
	 * Authorize with token.
	 *
	 * @param token
	 * @throws NodeClientException
	 */
	public void login(final String token) throws NodeClientException {
		// Sends LoginWithToken in project Auth with a 10 second limit. A reply without an auth
		// field becomes an error whose message includes the error node. Otherwise the auth becomes
		// the default for later requests and goes to the transport's connectAsync. IOException
		// maps to NO_RESPONSE.
		final Request loginRequest = createRequest();
		loginRequest.setProject("Auth");
		loginRequest.setTaskName("LoginWithToken");
		final ObjectNode input = loginRequest.createObject();
		input.put("token", token);
		loginRequest.setInput(input);
		try {
			final Response response = executeSync(loginRequest, 10, TimeUnit.SECONDS);
			if ((response.getOutput() == null) || !response.getOutput().has("auth")) {
				throw new NodeClientException("No auth in response to login call "
						+ (response.getErrorNode() != null ? response.getErrorNode().toString() : "")
						+ response);
			}
			final ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			nodeTransport.connectAsync(authNode);
			LOGGER.info("Login successfull");
		} catch (final IOException e) {
			throw new NodeClientException(new ExecuteException(ClientErrorCode.NO_RESPONSE, e));
		} catch (final ExecuteException e) {
			throw new NodeClientException(e);
		}
	}

	/**
	 * Authorize with username and password.
	 *
	 * @param username
	 * @param password
	 * @return
	 * @throws NodeClientException
	 */
	public ObjectNode login(final String username, final String password) throws NodeClientException {
		// Returns the new auth. A failed call throws NodeClientException.
		final Request loginRequest = createRequest();
		// Same flow as token login, against project BackplaneServer with username and password as
		// input.
		loginRequest.setProject("BackplaneServer");
		loginRequest.setTaskName("Login");
		final ObjectNode input = loginRequest.createObject();
		input.put("username", username);
		input.put("password", password);
		loginRequest.setInput(input);
		try {
			final Response response = executeSync(loginRequest, 10, TimeUnit.SECONDS);
			if ((response.getOutput() == null) || !response.getOutput().has("auth")) {
				throw new NodeClientException("No auth in response to login call "
						+ (response.getErrorNode() != null ? response.getErrorNode().toString() : "")
						+ response);
			}
			final ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			nodeTransport.connectAsync(authNode);
			return auth;
		} catch (final IOException e) {
			throw new NodeClientException(new ExecuteException(ClientErrorCode.NO_RESPONSE, e));
		} catch (final ExecuteException e) {
			throw new NodeClientException(e);
		}
	}

	/**
	 * Authorize with username and password to application.
	 *
	 * @param username
	 * @param password
	 * @return
	 * @throws NodeClientException
	 */
	public ObjectNode loginApp(final String username, final String password) throws NodeClientException {
		final Request loginRequest = createRequest();
		// Same flow again, against the LoginWithUsernamePassword task of project BimRepository.
		loginRequest.setProject("BimRepository");
		loginRequest.setTaskName("LoginWithUsernamePassword");
		final ObjectNode input = loginRequest.createObject();
		input.put("username", username);
		input.put("password", password);
		loginRequest.setInput(input);
		try {
			final Response response = executeSync(loginRequest, 10, TimeUnit.SECONDS);
			if ((response.getOutput() == null) || !response.getOutput().has("auth")) {
				throw new NodeClientException("No auth in response to login call "
						+ (response.getErrorNode() != null ? response.getErrorNode().toString() : "")
						+ response);
			}
			final ObjectNode authNode = (ObjectNode) response.getOutput().get("auth");
			this.auth = authNode;
			nodeTransport.connectAsync(authNode);
			return auth;
		} catch (final IOException e) {
			throw new NodeClientException(new ExecuteException(ClientErrorCode.NO_RESPONSE, e));
		} catch (final ExecuteException e) {
			throw new NodeClientException(e);
		}
	}

	public void setAuth(final ObjectNode auth) {
		this.auth = auth;
	}

	public Request createRequest() {
		return createRequest(this.auth);
	}

	public void connectAsync(final ObjectNode auth) {
		nodeTransport.connectAsync(auth);
	}

	/**
	 * Registers under the caller's key. The overloads below generate a random UUID key and return
	 * it.
	 */
	public void registerStream(final String key, final ByteSource source)
			throws IOException, StreamAlreadyRegisteredException {
		node.getStreamManager().registerStream(key, source, null);
	}

	public String registerStream(final ByteSource source) throws IOException, StreamAlreadyRegisteredException {
		final String key = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(key, source, null);
		return key;
	}

	public String registerStream(final Path file) throws StreamAlreadyRegisteredException {
		final String streamId = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(streamId, file, null);
		return streamId;
	}

	public UUID getNodeUuid() {
		return nodeUuid;
	}

	/**
	 * Ignored after close. Unknown ids are only logged, so an update arriving after its task was
	 * removed is dropped.
	 */
	public void newData(final UpdateInterface update) {
		if (closed) {
			return;
		}
		// The task is looked up here on the transport thread, and updated later on the
		// notification thread in arrival order.
		final AsyncTask task = asyncCalls.get(update.getId());
		if (task != null) {
			notificationQueue.add(new Runnable() {

				@Override
				public void run() {
					try {
						task.update(update);
						// The final reply ends the task. It stays in the map only while it has
						// listeners for the pushes other than the reply that can still arrive.
						if ((update.getClass() == Response.class)
								&& EnumSet.of(ResponseType.RESPONSE).containsAll(task.getRegisteredResponseTypesMap().keySet())) {
							// Example: a task with no registered types, or only RESPONSE, is
							// removed here; one that also registered another type stays.
							asyncCalls.remove(task.getId());
						}
					} catch (final Throwable e) {
						LOGGER.error("", e);
					}
				}
			});
		} else {
			LOGGER.info("No request found with id " + update.getId());
		}
	}

	public String registerStream(final ByteBuffer byteBuffer) throws IOException, StreamAlreadyRegisteredException {
		// Only the buffer's remaining bytes, from position to limit, are registered. Buffers without
		// an accessible array, such as direct or read-only ones, throw.
		return registerStream(ByteSource.wrap(byteBuffer.array()).slice(byteBuffer.arrayOffset() + byteBuffer.position(),
				byteBuffer.remaining()));
	}

	/**
	 * Returns the known task for this id, or rebuilds one from the id alone with the current auth.
	 * The rebuilt task is marked as executed or executing and registered, so later updates with
	 * that id reach it.
	 */
	public ClientTask get(final String id) {
		if (asyncCalls.containsKey(id)) {
			return asyncCalls.get(id);
		} else {
			final Request request = Request.fromId(id);
			request.auth(auth);
			final AsyncTask asyncCall = new AsyncTask(node, nodeTransport, request);
			asyncCall.setExecutedOrExecuting(true);
			asyncCalls.put(asyncCall.getId(), asyncCall);
			return asyncCall;
		}
	}

	/**
	 * Both overloads delegate to the transport's receiveStream with the stream key.
	 */
	public Future<Void> getStream(final String key, final OutputStream out) {
		return nodeTransport.receiveStream(key, out);
	}

	public Future<Void> getStream(final StreamDescriptor file, final OutputStream out) {
		return nodeTransport.receiveStream(file.getKey(), out);
	}

	public LightContainerInterface getNode() {
		return node;
	}

	public ObjectNode getAuth() {
		return auth;
	}

	public String getUsername() {
		// Reads input.username from the stored auth; a null auth or a missing field ends in a
		// NullPointerException.
		return auth.get("input").get("username").asText();
	}

	/**
	 * A malformed url throws before anything is registered; otherwise a URL descriptor with the
	 * given size is stored under a new UUID key.
	 */
	public String registerStream(final String name, final String description, final String url, final long size)
			throws MalformedURLException, StreamAlreadyRegisteredException {
		final String streamId = UUID.randomUUID().toString();
		node.getStreamManager()
				.putStream(new UrlStreamDescriptor(streamId, description, name, new URL(url), size));
		return streamId;
	}

	public NodeTransport getNodeTransport() {
		return nodeTransport;
	}

	/**
	 * Stores the input stream with its length and content type under a new UUID key and returns
	 * that key.
	 */
	public String registerStream(final String name, final long length, final String contentType,
			final InputStream content) throws StreamAlreadyRegisteredException {
		final String streamId = UUID.randomUUID().toString();
		node.getStreamManager().putStream(
				new InputStreamStreamDescriptor(streamId, name, length, contentType, content));
		return streamId;
	}

}
