/*
 * Declares what a container offers: a response router, task creation from a Request, the node
 * UUID, stream lookup by id with or without a timeout, stream managers, separate executors for
 * WebSocket, CPU-bound and I/O-bound work, Request builders and configuration.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.conf.LightContainerConfiguration;
import nl.garririo.backplanepublic.common.ges.GroupExecutorService;
import nl.garririo.backplanepublic.common.library.ResponseRouterInterface;

public interface LightContainerInterface {

	public ResponseRouterInterface getResponseRouter();

	public ClientTask create(Request request) throws RoutingException;

	public UUID getNodeUuid();

	public ByteSource getSource(String streamId) throws StreamNotFoundException;

	public StreamManager getStreamManager();

	/**
	 * The timed lookup also declares InterruptedException, as the caller may wait up to timeout.
	 */
	public ByteSource getSource(String streamId, long timeout, TimeUnit unit)
			throws StreamNotFoundException, InterruptedException;

	public Executor getWebSocketExecutor();

	public GroupExecutorService getCpuBoundPool();

	public NewStreamManagerInterface getNewStreamManager();

	public Request request(String package_, String id);

	public Request request(String id);

	public ExecutorService getIoBoundPool();

	public LightContainerConfiguration getConfiguration();
}
