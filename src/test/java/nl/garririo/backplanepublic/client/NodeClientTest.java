package nl.garririo.backplanepublic.client;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.io.Files;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.NodeHttpAsyncTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.miderel.bimworks.client.StubServerTest;

import org.junit.jupiter.api.Test;

class NodeClientTest extends StubServerTest {

    @Test
    void logsInAndDescribesTheNode() throws Exception {
        try (NodeClient client = new NodeClient(server.getAddress())) {
            assertEquals(user, client.login(user, password).get("input").get("username").asText());
            assertNodeInfo(client.getThisNodeInfo());
            String key = client.registerStream(ByteBuffer.wrap("[abc]".getBytes(StandardCharsets.UTF_8), 1, 3));
            assertEquals("abc", client.getNode().getSource(key).asCharSource(StandardCharsets.UTF_8).read());
        }
    }

    @Test
    void runsTasksOverTheWebSocketTransport() throws Exception {
        try (NodeClient client = new NodeClient(new WebSocketNodeTransport("http", server.settings.bind, server.getPort(), "test"))) {
            client.login(user, password);
            assertEquals(user, client.getUsername());
            assertNodeInfo(client.getThisNodeInfo());
        }
    }

    @Test
    void pushConnectionThrowsWhenTheUpgradeFails() {
        NodeHttpAsyncTransport transport = new NodeHttpAsyncTransport(null, null, server.getAddress().replace("http", "ws") + "/none", null);
        assertThrows(IllegalStateException.class, transport::connect);
        transport.close();
    }

    @Test
    void finishedTasksAreDoneAndLeaveTheClientUnlessTheyListen() throws Exception {
        long threads = webSocketClientThreads();
        try (NodeClient client = new NodeClient(new WebSocketNodeTransport("http", server.settings.bind, server.getPort(), "test"))) {
            client.login(user, password);
            ClientTask done = task(client);
            assertFalse(done.isDone());
            done.exec().await(10, SECONDS);
            assertTrue(done.isDone());

            BlockingQueue<JsonNode> heard = new LinkedBlockingQueue<>();
            DataPushListener listener = update -> heard.add(((JsonUpdate) update).getData());
            ClientTask listening = task(client).addDataListener(Set.of("news"), listener);
            // Replies are handled in order, so the first task's reply is handled by now.
            listening.exec().await(10, SECONDS);
            assertNotSame(done, client.get(done.getRequest().getId()));
            listening.addDataListener(Set.of("news", "late"), listener);
            listening.send("late", TextNode.valueOf("late"));
            assertEquals(TextNode.valueOf("late"), heard.poll(10, SECONDS));
        }
        assertTrue(webSocketClientThreads() <= threads);
    }

    @Test
    void transportsReportFailedConnectsAndUploads() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(ExecutionException.class, () -> new WebSocketNodeTransport("http", "127.0.0.1", closedPort, "test"));
        assertThrows(TimeoutException.class, () -> new CountdownCompletableFuture(new CountDownLatch(1)).get(1, MILLISECONDS));
        try (HttpAsyncTransportHighLevel transport = new HttpAsyncTransportHighLevel("http", server.settings.bind, server.getPort(), "test")) {
            assertThrows(ExecutionException.class, () -> transport.sendStream("missing", Files.asByteSource(new File("missing"))));
        }
    }

    private static ClientTask task(NodeClient client) {
        Request request = client.createRequest();
        request.setTaskName("ListModelsForGis");
        return client.createAsyncTask(request);
    }

    private static long webSocketClientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("WebSocketClient@")).count();
    }

    private static void assertNodeInfo(ObjectNode info) {
        assertEquals(server.nodeUuid.toString(), info.get("uuid").asText());
        assertEquals(server.settings.version, info.get("version").asText());
    }
}
