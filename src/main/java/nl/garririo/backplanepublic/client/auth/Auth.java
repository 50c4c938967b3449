package nl.garririo.backplanepublic.client.auth;

import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.NodeClientException;

/**
 * A way of logging a NodeClient in, handed to NodeClient.autenticate.
 */
public interface Auth {

	void authenticate(NodeClient nodeClient) throws NodeClientException;
}
