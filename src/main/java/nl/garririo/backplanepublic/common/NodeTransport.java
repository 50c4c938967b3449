/*
 * Declares a node connection that can be opened synchronously or asynchronously with auth,
 * executes a request given as bytes into a ByteBufferHolder, and sends or receives streams by id.
 * isConnected and getOwnEndpointId report its state, and as an AutoCloseable it suits
 * try-with-resources.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplane.ByteBufferHolder;

public interface NodeTransport extends AutoCloseable {

	Future<Void> connect() throws InterruptedException, ExecutionException,
			TimeoutException;

	ByteBufferHolder execute(byte[] bytes) throws IOException,
			InterruptedException, ExecutionException, TransportException;

	void setAsyncCallback(AsyncCallback asyncCallback);

	void connectAsync(ObjectNode auth);

	void sendStream(String streamId, ByteSource byteSource)
			throws StreamAlreadyRegisteredException, StreamSendException,
			ExecutionException;

	EndPointId getOwnEndpointId();

	Future<Void> receiveStream(String streamId, OutputStream out);

	String getName();

	boolean isConnected();

	void setNodeClient(Object nodeClient);

}
