/*
 * Jetty WebSocket endpoint that connects one session to a WebSocketNodeTransport. Binary frames
 * are split into a receiver id, a response type and a payload. Text frames either assign the
 * endpoint id or hold a JSON update that is re-encoded to message bytes. Both kinds of data go to
 * the transport's newData. The session stored at connect time is what both send methods write to,
 * so sending must follow onOpen. Closes with SHUTDOWN or ABNORMAL ask the transport to reconnect.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket(maxIdleTime= 3600000,maxBinaryMessageSize = 536870912)
public class CommunicationWebSocket{

    private static final Logger LOGGER = LoggerFactory.getLogger(nl.garririo.backplanepublic.common.WebSocket.class);
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private WebSocketNodeTransport webSocketNodeTransport;
    private Session session;

    public CommunicationWebSocket(WebSocketNodeTransport webSocketNodeTransport) {
        this.webSocketNodeTransport = webSocketNodeTransport;
    }


    @OnWebSocketConnect
    public void onOpen(Session session) {
        this.session = session;
        webSocketNodeTransport.onOpen();
    }


    @OnWebSocketMessage
    public void onBinary(byte[] result, int offset, int length) {
        try {
            // Frame layout: receiver id length + id, response type id, payload length + payload
            ByteBuffer byteBuffer = ByteBuffer.wrap(result, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            // Both length fields are little-endian ints. Example: receiver "ab" arrives as length
            // 2, bytes 'a' 'b', one type byte, then the payload length and the payload. A
            // truncated frame throws underflow, which is logged below, and the frame is dropped.
            int size = byteBuffer.getInt();
            byte[] receiverIdBytes = new byte[size];
            byteBuffer.get(receiverIdBytes);
            String receiverId = new String(receiverIdBytes, StandardCharsets.UTF_8);
            // The response type takes a single byte, looked up by its id.
            ResponseType responseType = ResponseType.fromId(byteBuffer.get());
            size = byteBuffer.getInt();
            byte[] payload = new byte[size];
            byteBuffer.get(payload);
            webSocketNodeTransport.newData(receiverId,responseType,payload);
        } catch (Throwable t) {
            LOGGER.error("",t);
        }
    }

    @OnWebSocketError
    public void onError(Throwable e) {
        // Close errors caused by a timeout are not logged; every other error is.
        if(e instanceof CloseException){
            Throwable cause = e.getCause();
            if(!(cause instanceof TimeoutException)){
                LOGGER.error("",e);
            }
        }
        else{
            LOGGER.error("",e);
        }
    }

    @OnWebSocketMessage
    public void onText(String message) {
        try {
            ObjectNode objectNode = OBJECT_MAPPER.readValue(message, ObjectNode.class);
            // A message with an endPointId field only sets the transport's id and is not passed on
            // as data.
            if(objectNode.has("endPointId")){
                webSocketNodeTransport.setEndPointId(EndPointId.fromString(objectNode.get("endPointId").asText()));
            }
            else {
                UpdateInterface updateInterface = JsonUpdate.create(objectNode);
                webSocketNodeTransport.newData(updateInterface.getId(), updateInterface.getResponseType(), updateInterface.toMessageBytes());
            }
        } catch (Throwable e) {
            LOGGER.error("",e);
        }
    }

    @OnWebSocketClose
    public void onClose(int code, String msg) {
        // Only SHUTDOWN and ABNORMAL closes reconnect. A NORMAL close is silent, and any other
        // code is logged without reconnecting.
        if(code==StatusCode.SHUTDOWN || code==StatusCode.ABNORMAL){
            webSocketNodeTransport.onCloseReconnect();
        }
        else {
            if(code!=StatusCode.NORMAL) {
                LOGGER.error(code + " " + msg);
            }
        }
    }

    public void send(ObjectNode objectNode) {
        try {
            // Send failures are logged, not thrown, so callers get no signal that the message was
            // lost.
            session.getRemote().sendString(objectNode.toString());
        } catch (IOException e) {
            LOGGER.error("",e);
        }
    }

    public void send(byte[] data) {
        try {
            // Four extra bytes hold a leading int, 3, written little-endian in front of the data;
            // for example, 10 data bytes give a 14-byte buffer.
            ByteBuffer buffer = ByteBuffer.allocate(data.length+4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(3);
            buffer.put(data);
            // Rewinding to position 0 makes the whole buffer, header included, go out.
            buffer.position(0);
            // Jetty masks the frame an int at a time in the buffer's byte order, so it goes out big-endian.
            buffer.order(ByteOrder.BIG_ENDIAN);
            // The full byte content is logged at info level on every send.
            LOGGER.info(Arrays.toString(buffer.array()));
            LOGGER.info("Sending " + buffer.capacity());
            session.getRemote().sendBytes(buffer);
        } catch (IOException e) {
            LOGGER.error("",e);
        }
    }
}
