/*
 * Builds BimWorksClient instances for one server address. Each method opens a new client with its
 * own NodeClient and then authenticates it: anonymously, with username and password, with an API
 * token, or with an existing auth token. The caller owns each returned client and must close it.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class BimWorksClientFactory implements AutoCloseable {

    private final String address;

    public BimWorksClientFactory(String address) {
        this.address = address;
    }

    public BimWorksClient createAnonymousClient() throws Exception {
        BimWorksClient client = new BimWorksClient(address);
        client.auth.loginAnonymous();

        return client;
    }

    public BimWorksClient createClientWithUsernamePassword(String username, String password) throws Exception {
        BimWorksClient client = new BimWorksClient(address);
        client.auth.loginWithUsernamePassword(username,password);

        return client;
    }

    public BimWorksClient createClientWithApiToken(String accessToken) throws Exception {
        BimWorksClient client = new BimWorksClient(address);
        client.auth.loginWithApiToken(accessToken);

        return client;
    }

    /**
     * Makes no login call; the given token is installed directly through setAuthToken.
     */
    public BimWorksClient createClientWithAuth(ObjectNode authToken) throws Exception {
        BimWorksClient client = new BimWorksClient(address);
        client.setAuthToken(authToken);
        return client;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void close() throws Exception {

    }

}
