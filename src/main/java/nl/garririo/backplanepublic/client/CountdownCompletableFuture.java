/*
 * Future view of a CountDownLatch: it is done once the count reaches zero, and both get methods
 * wait for that and return null. Cancellation is not supported, since cancel returns false and
 * isCancelled is always false.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CountdownCompletableFuture implements Future<Void> {

	/**
	 * Owned by the caller; nothing here counts it down.
	 */
	private CountDownLatch countDownLatch;

	public CountdownCompletableFuture(CountDownLatch countDownLatch) {
		this.countDownLatch = countDownLatch;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return countDownLatch.getCount() == 0;
	}

	@Override
	public Void get() throws InterruptedException, ExecutionException {
		countDownLatch.await();
		return null;
	}

	@Override
	public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Returns null when the latch opens, and throws when the wait runs out first.
		if (!countDownLatch.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return null;
	}
}
