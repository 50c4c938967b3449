package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.Request;

/**
 * The ways a BimWorksClient logs in. Each one ends by opening the push connection, so async tasks
 * can receive their responses.
 */
public class AuthApi {
    private final BimWorksClient bimWorksClient;

    public AuthApi(BimWorksClient bimWorksClient) {
        this.bimWorksClient = bimWorksClient;
    }

    /**
     * Sends no task: requests go without auth, and the push connection opens without credentials.
     */
    public void loginAnonymous() {
        bimWorksClient.getNodeClient().connectAsync(null);
    }

    public void loginWithUsernamePassword(String username, String password) throws NodeClientException {
        bimWorksClient.getNodeClient().loginApp(username, password);
    }

    /**
     * The "auth" of the answer becomes the client's auth, as with setAuthToken. The login runs
     * synchronously, because async answers need the push connection it opens.
     */
    public void loginWithApiToken(String token) throws IOException, ExecuteException {
        Request request = bimWorksClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("LoginWithApiToken");
        request.put("token", token);

        ObjectNode output = (ObjectNode) bimWorksClient.getNodeClient().executeSync(request, 10L, TimeUnit.SECONDS).getOutput();
        bimWorksClient.setAuthToken((ObjectNode) output.get("auth"));
    }
}
