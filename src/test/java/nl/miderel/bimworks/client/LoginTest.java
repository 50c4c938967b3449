/*
 * Checks three ways BimWorksClientFactory makes a client: by username and password, anonymously,
 * and from an auth object taken from another client. It also checks that the server refuses a
 * wrong password, an anonymous file-system call and an auth whose signed input was altered.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;

import org.junit.jupiter.api.Test;

class LoginTest extends StubServerTest {

    @Test
    void logsInWithUsernameAndPassword() throws Exception {
        try (BimWorksClient client = factory.createClientWithUsernamePassword(user, password)) {
            assertEquals(user, client.getNodeClient().getUsername());
            assertEquals("/", client.fs.getRootNode().getName());
        }
        // Log-in happens when the client is made, so the wrong password fails in the factory call
        // itself.
        assertFails(DefaultErrorCode.INVALID_LOGIN, () -> factory.createClientWithUsernamePassword(user, "wrong"));
    }

    @Test
    void anonymousClientOnlyReadsTheVersion() throws Exception {
        try (BimWorksClient client = factory.createAnonymousClient()) {
            assertEquals(server.settings.version, client.getApplicationVersion());
            // Without an auth object, the root lookup fails even though the version call works.
            assertFails(DefaultErrorCode.INVALID_AUTHENTICATION, () -> client.fs.getRootNode());
        }
    }

    @Test
    void reusesAnAuthButRefusesAForgedOne() throws Exception {
        try (BimWorksClient client = factory.createClientWithUsernamePassword(user, password);
                BimWorksClient copy = factory.createClientWithAuth(client.getNodeClient().getAuth())) {
            UUID shared = copy.fs.createNode(copy.fs.getRootNodeUuid(), "shared", true);
            assertEquals(shared, client.fs.getNodeByPath("/shared").getUuid());

            // deepCopy leaves the first client's auth unchanged. Changing the username makes the
            // hmac stop matching the input, so StubServer.open gives null and the call is refused.
            ObjectNode forged = client.getNodeClient().getAuth().deepCopy();
            ((ObjectNode) forged.get("input")).put("username", "intruder");
            // Making the client from the forged auth does not fail by itself; only its first call
            // does.
            try (BimWorksClient intruder = factory.createClientWithAuth(forged)) {
                assertFails(DefaultErrorCode.INVALID_AUTHENTICATION, () -> intruder.fs.getRootNode());
            }
        }
    }
}
