/*
 * Serves a client node's container view: both stream lookups, immediate and timed, go straight to
 * the StreamManager given at construction, and WebSocket work runs on a fixed pool that this
 * object creates and owns. close shuts that pool down.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.conf.LightContainerConfiguration;
import nl.garririo.backplanepublic.common.ges.GroupExecutorService;
import nl.garririo.backplanepublic.common.library.ResponseRouterInterface;

public class ClientNodeInterface implements LightContainerInterface {

	private final StreamManager streamManager;
	private ThreadPoolExecutor webSocketExecutor;
	private NewStreamManagerInterface newStreamManager;

	public ClientNodeInterface(StreamManager streamManager) {
		this.streamManager = streamManager;
		// Core and maximum are both 8, so the pool never grows, and the one-hour keep-alive has no
		// effect while core threads cannot time out. At most 10000 tasks wait in the queue; beyond
		// that the default policy rejects submissions with RejectedExecutionException.
		webSocketExecutor = new ThreadPoolExecutor(8, 8, 1, TimeUnit.HOURS,
				new ArrayBlockingQueue<Runnable>(10000));
	}

	@Override
	public ClientTask create(Request request) {
		throw new UnsupportedOperationException("");
	}

	@Override
	public ResponseRouterInterface getResponseRouter() {
		return null;
	}

	@Override
	public ByteSource getSource(String streamId) throws StreamNotFoundException {
		return streamManager.getSource(streamId);
	}

	@Override
	public UUID getNodeUuid() {
		return null;
	}

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

	@Override
	public NewStreamManagerInterface getNewStreamManager() {
		return newStreamManager;
	}

	@Override
	public ByteSource getSource(String streamId, long timeout, TimeUnit unit)
			throws StreamNotFoundException, InterruptedException {
		return streamManager.getSource(streamId, timeout, unit);
	}

	@Override
	public Executor getWebSocketExecutor() {
		return webSocketExecutor;
	}

	/**
	 * Refuses new tasks, then waits at most five seconds for queued and running ones; tasks still
	 * running afterwards are left to finish, and an interrupt during the wait is printed rather
	 * than thrown.
	 */
	public void close() {
		webSocketExecutor.shutdown();
		try {
			webSocketExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public GroupExecutorService getCpuBoundPool() {
		return null;
	}

	@Override
	public Request request(String id, String version) {
		return null;
	}

	@Override
	public Request request(String id) {
		return null;
	}

	@Override
	public ExecutorService getIoBoundPool() {
		return null;
	}

	@Override
	public LightContainerConfiguration getConfiguration() {
		return null;
	}

}
