package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.miderel.bimworks.client.StubServerTest;

import org.junit.jupiter.api.Test;

class NodeClientTest extends StubServerTest {

    @Test
    void logsInAndDescribesTheNode() throws Exception {
        try (NodeClient client = new NodeClient(server.getAddress())) {
            assertEquals(user, client.login(user, password).get("input").get("username").asText());
            assertNodeInfo(client.getThisNodeInfo());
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
    void pushesTopicMessagesToTheListenersOfATask() throws Exception {
        try (NodeClient client = new NodeClient(server.getAddress())) {
            client.login(user, password);
            ClientTask task = client.createAsyncTask(client.newRequest("GetThisNodeInfo")).exec();
            task.await(10, TimeUnit.SECONDS);
            CompletableFuture<JsonUpdate> pushed = new CompletableFuture<>();
            task.addDataListener(Set.of("chat"), update -> pushed.complete((JsonUpdate) update));
            task.send("chat", TextNode.valueOf("hello"));
            assertEquals("hello", pushed.get(10, TimeUnit.SECONDS).getData().asText());
        }
    }

    private static void assertNodeInfo(ObjectNode info) {
        assertEquals(server.nodeUuid.toString(), info.get("uuid").asText());
        assertEquals(server.settings.version, info.get("version").asText());
    }
}
