// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.miderel.bimworks.client.ApiTokenCredential;

import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for the BIM repository server: keeps its data in memory and carries out the tasks the
 * client sends, over HTTP/2 (POST /api, POST /upload) and WebSockets (/wsc, /wsuc).
 */
public class StubServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(StubServer.class);

    public final Settings settings;
    public final TreeStore tree = new TreeStore();
    /** API token to its record: the input of the CreateApiToken that made it. */
    public final Map<String, ObjectNode> apiTokens = new ConcurrentHashMap<>();
    /** This server's node uuid, as GetThisNodeInfo reports it. */
    public final UUID nodeUuid = UUID.randomUUID();
    /** Streams posted to /upload, by key, until a task takes them. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The open WebSockets by endpoint id ("w1", "w2", ...). */
    final Map<String, StubSocket> endpoints = new ConcurrentHashMap<>();
    private final AtomicInteger endpointCount = new AtomicInteger();
    private final Map<String, Task> tasks = new HashMap<>();
    private final SecretKeySpec secret;
    private Server jetty;
    private int port;

    private record Task(ApiTokenCredential right, Call.Handler handler) {
    }

    public StubServer(Settings settings) {
        this.settings = settings;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        secret = new SecretKeySpec(key, "HmacSHA256");
        AccountTasks.register(this);
        tree.register(this);
        TokenTasks.register(this);
        task("RegisterTaskListener", ApiTokenCredential.READ, call -> {
            register(call.request.getEndPointId() == null ? null : call.request.getEndPointId().getSpecifiedId(),
                    call.text("id"), (ObjectNode) call.input.get("responseTypes"));
            return null;
        });
        task("SendToTopic", ApiTokenCredential.READ, call -> {
            push(call.text("taskId"), ResponseType.DATA_PUSH, call.text("topicId"), call.input.get("message"));
            return null;
        });
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Settings.load());
        server.start(server.settings.port);
        System.out.println("Stand-in repository server listening on " + server.getAddress());
        server.settings.users.forEach((user, password) -> System.out.println("Log in as " + user + " / " + password));
        server.jetty.join();
    }

    /** Starts a server with the settings file on a free port, for tests. */
    public static StubServer startInProcess() throws Exception {
        StubServer server = new StubServer(Settings.load());
        server.start(0);
        return server;
    }

    /** Starts listening on the port (0: a free one) and returns the port. */
    public int start(int port) throws Exception {
        jetty = new Server();
        HttpConfiguration config = new HttpConfiguration();
        ServerConnector connector = new ServerConnector(jetty, new HttpConnectionFactory(config),
                new HTTP2CServerConnectionFactory(config));
        connector.setHost(settings.bind);
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                byte[] answer = handle(new Request(req.getInputStream().readAllBytes()), req.getRemoteAddr(), null);
                resp.setContentType("application/json");
                resp.getOutputStream().write(answer);
            }
        }), "/api");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                uploads.put(req.getHeader("identifier"), req.getInputStream().readAllBytes());
            }
        }), "/upload");
        context.addServlet(new ServletHolder(sockets()), "/wsc");
        context.addServlet(new ServletHolder(sockets()), "/wsuc");
        jetty.setHandler(context);
        jetty.start();
        this.port = connector.getLocalPort();
        return this.port;
    }

    private WebSocketServlet sockets() {
        return new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> new StubSocket(StubServer.this, "w" + endpointCount.incrementAndGet()));
            }
        };
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    public int getPort() {
        return port;
    }

    /** The address a client connects to, e.g. http://127.0.0.1:8080. */
    public String getAddress() {
        return "http://" + settings.bind + ":" + port;
    }

    /** Adds a task; right null: it runs without auth. */
    public void task(String name, ApiTokenCredential right, Call.Handler handler) {
        tasks.put(name, new Task(right, handler));
    }

    /** Signs an object: {"input": input, "hmac": HMAC-SHA256 of the input's JSON}. */
    public ObjectNode seal(ObjectNode input) {
        ObjectNode sealed = Response.createObject();
        sealed.set("input", input);
        sealed.put("hmac", hmac(input.toString()));
        return sealed;
    }

    /** The input of an object made by seal, or null when it is missing, altered or forged. */
    public ObjectNode open(JsonNode sealed) {
        if (sealed == null || !sealed.path("input").isObject()) {
            return null;
        }
        byte[] hmac = hmac(sealed.get("input").toString()).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(hmac, sealed.path("hmac").asText().getBytes(StandardCharsets.UTF_8))
                ? (ObjectNode) sealed.get("input") : null;
    }

    /** A signed auth object for a user with these credentials (the names of ApiTokenCredential). */
    public ObjectNode auth(String username, UUID userUuid, ArrayNode credentials) {
        ObjectNode input = Response.createObject();
        input.put("username", username);
        input.put("user_uuid", userUuid.toString());
        input.set("credentials", credentials);
        return seal(input);
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secret);
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Carries out a request that came over HTTP (socket null) or a WebSocket, and answers it: the
     * bytes of the HTTP reply body, or null when the Response went back on the socket.
     */
    byte[] handle(Request request, String remoteAddr, StubSocket socket) {
        request.setRemoteAddress(remoteAddr);
        String endpoint = request.getEndPointId() == null ? null : request.getEndPointId().getSpecifiedId();
        if (request.getAutoRegisterResponseTypes() != null) {
            register(endpoint, request.getId(), request.getAutoRegisterResponseTypes().toJson());
        }
        Response response = execute(request);
        if (socket != null) {
            socket.push(response);
            return null;
        }
        String name = request.getTaskIdentifier().getTaskName();
        if (request.isSync() || "RegisterTaskListener".equals(name) || "SendToTopic".equals(name)) {
            return response.toMessageBytes();
        }
        push(response);
        ObjectNode async = Response.createObject();
        async.put("id", request.getId());
        async.put("type", ResponseType.ASYNC_RESPONSE.name());
        return async.toString().getBytes(StandardCharsets.UTF_8);
    }

    private Response execute(Request request) {
        Response response;
        try {
            response = Response.createResponse(run(request));
        } catch (ExecuteException e) {
            response = new Response(e.getErrorCode(), e.getUserSafeMessage());
        } catch (RuntimeException e) {
            LOGGER.error("", e);
            response = new Response(DefaultErrorCode.UNKNOWN_ERROR, e);
        }
        response.setId(request.getId());
        return response;
    }

    private JsonNode run(Request request) throws ExecuteException {
        String name = request.getTaskIdentifier().getTaskName();
        Task task = tasks.get(name);
        if (task == null) {
            throw new ExecuteException(DefaultErrorCode.TASK_NOT_FOUND, "No task " + name);
        }
        ObjectNode user = open(request.getAuth());
        if (request.hasAuth() ? user == null : task.right != null) {
            throw new ExecuteException(DefaultErrorCode.INVALID_AUTHENTICATION, "Not logged in");
        }
        if (task.right != null && !contains(user.get("credentials"), task.right.name())) {
            throw new ExecuteException(task.right == ApiTokenCredential.READ ? DefaultErrorCode.NO_READ_RIGHTS
                    : DefaultErrorCode.NO_WRITE_RIGHTS, "No " + task.right + " rights");
        }
        return task.handler.run(new Call(this, request, user));
    }

    /** Whether a JSON array holds this text. */
    static boolean contains(JsonNode array, String text) {
        for (JsonNode item : array) {
            if (item.asText().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps a registration ({type name: [tags]}) of a task for the endpoint it came from. */
    private void register(String endpoint, String taskId, ObjectNode registration) {
        StubSocket socket = endpoint == null ? null : endpoints.get(endpoint);
        if (socket == null || registration == null) {
            return;
        }
        Set<String> registered = socket.registrations.computeIfAbsent(taskId, id -> ConcurrentHashMap.newKeySet());
        registration.fields().forEachRemaining(type -> type.getValue()
                .forEach(tag -> registered.add(type.getKey() + "/" + tag.asText())));
    }

    /** Pushes an update of a task (type, subType, data) to the endpoints registered for it. */
    void push(String taskId, ResponseType type, String subType, JsonNode data) {
        ObjectNode json = Response.createObject();
        json.put("id", taskId);
        json.put("type", type.name());
        json.put("subType", subType);
        json.set("data", data);
        push(JsonUpdate.create(json));
    }

    /** Pushes an update to every endpoint registered for its task, type and tag (or [ALL]). */
    private void push(JsonUpdate update) {
        String type = update.getResponseType().name() + "/";
        String tag = update.getSubType();
        for (StubSocket socket : endpoints.values()) {
            Set<String> registered = socket.registrations.getOrDefault(update.getId(), Set.of());
            if (registered.stream().anyMatch(r -> tag == null ? r.startsWith(type)
                    : r.equals(type + tag) || r.equals(type + "[ALL]"))) {
                socket.push(update);
            }
        }
    }
}
