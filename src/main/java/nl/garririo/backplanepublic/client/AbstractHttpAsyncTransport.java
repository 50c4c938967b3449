package nl.garririo.backplanepublic.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Base of the HTTP transports: opening the connection and keeping it alive are left to the
 * subclass.
 */
public abstract class AbstractHttpAsyncTransport {

	public abstract void connectInternal() throws InterruptedException, ExecutionException, TimeoutException;

	public abstract void ping();
}
