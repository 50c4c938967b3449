/*
 * Declares the life cycle of a task sent to a node. exec and every add...Listener method return a
 * ClientTask, so setup calls can be chained before await blocks for the final Response. Listeners
 * are grouped by response type, and the log, binary-data and data listeners also take a set of
 * tags.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A task sent to a node: run it, wait for its Response, and listen to the updates pushed for it.
 */
public interface ClientTask {

	ClientTask exec() throws ExecuteException;

	Response await() throws InterruptedException, ExecuteException;

	/**
	 * The bounded wait takes an amount and its unit, such as 30 and TimeUnit.SECONDS.
	 */
	Response await(long timeOut, TimeUnit timeUnit) throws InterruptedException, ExecuteException;

	void update(UpdateInterface updateInterface);

	ClientTask addResponseListener(ResponseListener listener);

	ClientTask addLogListener(Set<String> tags, LogListener listener);

	ClientTask addTaskInfoListener(TaskInfoListener listener);

	ClientTask addBinaryDataListener(Set<String> tags, BinaryDataListener listener);

	ClientTask addDataListener(Set<String> tags, DataPushListener listener);

	ClientTask addProgressListener(ProgressListener listener);

	ClientTask addMetricListener(MetricListener listener);

	void send(String topic, JsonNode jsonNode);

	void cleanup();

	boolean isDone();

	Request getRequest();
}
