package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import nl.garririo.backplanepublic.common.ErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.miderel.bimworks.stub.StubServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/**
 * Base of the tests that talk to the stand-in repository server: one server per test class, a
 * user of its settings, and a check of the error code a call fails with.
 */
public abstract class StubServerTest {
    protected static StubServer server;
    protected static BimWorksClientFactory factory;
    protected static String user;
    protected static String password;

    @BeforeAll
    static void startServer() throws Exception {
        server = StubServer.startInProcess();
        factory = new BimWorksClientFactory(server.getAddress());
        Map.Entry<String, String> account = server.settings.users.entrySet().iterator().next();
        user = account.getKey();
        password = account.getValue();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /** The call fails with the server's error code (found in the exception's causes). */
    protected static void assertFails(ErrorCode expected, Executable call) {
        Throwable failure = assertThrows(Exception.class, call);
        while (!(failure instanceof ExecuteException)) {
            failure = failure.getCause();
        }
        ErrorCode code = ((ExecuteException) failure).getErrorCode();
        assertEquals(expected.getClass().getSimpleName() + " " + expected.getCode(), code.name() + " " + code.getCode());
    }
}
