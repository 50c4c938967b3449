/*
 * Receives WebSocket frames for one connection and passes their contents to a
 * NodeHttpAsyncTransport. On connect, the session is handed to the transport. Binary frames are
 * decoded from a length-prefixed layout and text frames are parsed as JSON; both end in the
 * transport's newData call with an identifier, a ResponseType and payload bytes. A text message
 * carrying endPointId instead sets the transport's end point id and releases its latch. Shutdown
 * and abnormal closes ask the transport to reconnect.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket class that decodes received messages and passes their data to the {@link NodeHttpAsyncTransport}.
 */
@org.eclipse.jetty.websocket.api.annotations.WebSocket(maxIdleTime = 3600 * 1000, maxBinaryMessageSize = 512 * 1024 * 1024)
public class WebSocket {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocket.class);

    /**
     * One mapper shared by all instances, used here to parse incoming text messages.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private NodeHttpAsyncTransport nodeHttpAsyncTransport;

    public WebSocket(NodeHttpAsyncTransport nodeHttpAsyncTransport) {
        this.nodeHttpAsyncTransport = nodeHttpAsyncTransport;
    }

    @OnWebSocketConnect
    public void onOpen(Session session) {
        nodeHttpAsyncTransport.setSession(session);
    }

    @OnWebSocketMessage
    public void onBinary(byte[] bytes, int offset, int length) {
        try {
            // Frame layout, read little-endian: an int32 identifier length, the identifier in
            // UTF-8, one ResponseType byte, an int32 payload length, then the payload. Example:
            // identifier "ab" with a 3-byte payload takes 4+2+1+4+3 = 14 bytes.
            ByteBuffer backingBuffer = ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN);

            byte[] bIdentifier = new byte[backingBuffer.getInt()];
            backingBuffer.get(bIdentifier);
            String identifier = new String(bIdentifier, StandardCharsets.UTF_8);
            ResponseType responseType = ResponseType.fromId(backingBuffer.get());
            byte[] buffer = new byte[backingBuffer.getInt()];
            backingBuffer.get(buffer);

            nodeHttpAsyncTransport.newData(identifier, responseType, buffer);
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
    }

    @OnWebSocketError
    public void onError(Throwable error) {
        if (error instanceof CloseException) {
            if (((CloseException) error).getCause() instanceof TimeoutException) {
                LOGGER.error("", error);
            } else {
                LOGGER.error("", error);
            }
        } else {
            LOGGER.error("", error);
        }
    }

    @OnWebSocketMessage
    public void onText(String messageString) {
        try {
            ObjectNode node = OBJECT_MAPPER.readValue(messageString, ObjectNode.class);
            if (node.has("endPointId")) {
                this.nodeHttpAsyncTransport.endPointId = EndPointId.fromString(node.get("endPointId").asText());
                // Releases whatever is waiting on the transport's latch for the end point id.
                this.nodeHttpAsyncTransport.endPointIdLatch.countDown();
            } else {
                UpdateInterface updateInterface = JsonUpdate.create(node);
                nodeHttpAsyncTransport.newData(updateInterface.getId(), updateInterface.getResponseType(), updateInterface.toMessageBytes());
            }
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        // A normal close is silent, and any other code is only logged.
        if (statusCode == StatusCode.SHUTDOWN || statusCode == StatusCode.ABNORMAL) {
            nodeHttpAsyncTransport.onCloseReconnect();
        } else if (statusCode != StatusCode.NORMAL) {
            LOGGER.error(statusCode + " " + reason);
        }
    }

    public void send(ObjectNode objectNode) {
        // The node is serialized to JSON text and sent through the transport.
        nodeHttpAsyncTransport.sendMessage(objectNode.toString());
    }
}
