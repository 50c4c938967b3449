// A stand-in for the BIM repository server, for development and tests; not the real server.
package nl.miderel.bimworks.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of one WebSocket endpoint of the stand-in repository server: tells the client its
 * endpoint id, takes its login and its requests, and carries the updates pushed to it.
 */
@WebSocket(maxBinaryMessageSize = 512 * 1024 * 1024)
public class StubSocket {
    private static final Logger LOGGER = LoggerFactory.getLogger(StubSocket.class);

    /** Per task id, the updates ("TYPE/tag") this endpoint registered for. */
    final Map<String, Set<String>> registrations = new ConcurrentHashMap<>();
    private final StubServer server;
    private final String id;
    private Session session;

    StubSocket(StubServer server, String id) {
        this.server = server;
        this.id = id;
    }

    @OnWebSocketConnect
    public void onConnect(Session session) throws IOException {
        this.session = session;
        server.endpoints.put(id, this);
        ObjectNode hello = Response.createObject();
        hello.put("endPointId", id);
        session.getRemote().sendString(hello.toString());
    }

    @OnWebSocketClose
    public void onClose(int code, String reason) {
        server.endpoints.remove(id);
    }

    /** The login ({"auth": ...}) of a push connection; an anonymous one sends a null auth. */
    @OnWebSocketMessage
    public void onText(String text) throws IOException {
        JsonNode auth = Response.OBJECT_MAPPER.readTree(text).get("auth");
        ObjectNode user = server.open(auth);
        LOGGER.info(id + (user != null ? " logged in as " + user.path("username").asText()
                : auth == null || auth.isNull() ? " is anonymous" : " sent an invalid auth"));
    }

    /** A request: the little-endian int 3, then the request's JSON. */
    @OnWebSocketMessage
    public void onBinary(byte[] bytes, int offset, int length) {
        if (ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN).getInt() != 3) {
            LOGGER.error(id + " sent an unknown message");
            return;
        }
        Request request = new Request(Arrays.copyOfRange(bytes, offset + 4, offset + length));
        server.handle(request, session.getRemoteAddress().getAddress().getHostAddress(), this);
    }

    /** Sends an update as a frame: int id length, id, type id byte, int data length, data. */
    synchronized void push(JsonUpdate update) {
        byte[] updateId = update.getId().getBytes(StandardCharsets.UTF_8);
        byte[] data = update.toMessageBytes();
        ByteBuffer frame = ByteBuffer.allocate(9 + updateId.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(updateId.length).put(updateId).put(update.getResponseType().getId()).putInt(data.length).put(data);
        try {
            session.getRemote().sendBytes(frame.flip());
        } catch (IOException e) {
            LOGGER.error(id + ": " + e.getMessage());
        }
    }
}
