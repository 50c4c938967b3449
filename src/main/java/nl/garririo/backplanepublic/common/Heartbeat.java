/*
 * Keeps a push connection's WebSocket session busy. start schedules an empty ping on one daemon
 * thread, and shutdown stops that thread with shutdownNow. A Heartbeat is meant to be started once
 * and shut down once.
 */
package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pings the WebSocket session of a push connection every 30 seconds, from start until shutdown,
 * so that the connection does not go idle.
 */
public class Heartbeat {

	private static final Logger LOGGER = LoggerFactory.getLogger(Heartbeat.class);

	private final Session session;
	/**
	 * The thread is a daemon, so a heartbeat that is never shut down does not keep the JVM from
	 * exiting.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Heartbeat");
		thread.setDaemon(true);
		return thread;
	});

	public Heartbeat(WebSocket webSocket, Session session) {
		this.session = session;
	}

	public void start() {
		// With a fixed delay, the wait counts from the end of each ping, so a slow send postpones
		// the next ping instead of stacking pings up. The first ping comes 30 seconds after start.
		executor.scheduleWithFixedDelay(this::ping, 30, 30, TimeUnit.SECONDS);
	}

	public void shutdown() {
		executor.shutdownNow();
	}

	private void ping() {
		try {
			session.getRemote().sendPing(ByteBuffer.allocate(0));
		} catch (IOException e) {
			// A failed ping is only logged, so the schedule goes on. An exception escaping the
			// task would cancel every later run.
			LOGGER.error("", e);
		}
	}
}
