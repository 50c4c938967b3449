package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.NodeHttpAsyncTransport;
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
    void pushConnectionThrowsWhenTheUpgradeFails() {
        NodeHttpAsyncTransport transport = new NodeHttpAsyncTransport(null, null, server.getAddress().replace("http", "ws") + "/none", null);
        assertThrows(IllegalStateException.class, transport::connect);
        transport.close();
    }

    private static void assertNodeInfo(ObjectNode info) {
        assertEquals(server.nodeUuid.toString(), info.get("uuid").asText());
        assertEquals(server.settings.version, info.get("version").asText());
    }
}
