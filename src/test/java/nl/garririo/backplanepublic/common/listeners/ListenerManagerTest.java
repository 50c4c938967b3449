/*
 * Checks that ListenerManager.trigger returns an object of a listener interface whose calls reach
 * registered listeners: one whose interface comes from a superclass, only those whose filter
 * accepts the arguments, and, through triggerAsync, on the manager's executor.
 */
package nl.garririo.backplanepublic.common.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ListenerManagerTest {

	public interface NameListener extends Listener {
		void named(String name, int age);
	}

	static class NameRecorder implements NameListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void named(String name, int age) {
			calls.add(name);
		}
	}

	@Test
	void triggerCallsListenerWhoseSuperclassImplementsTheInterface() {
		ListenerManager manager = new ListenerManager();
		// The anonymous subclass implements nothing itself; NameListener comes from its
		// superclass, so the manager must look above the listener's own class.
		NameRecorder recorder = new NameRecorder() {};
		manager.register(recorder);

		manager.trigger(NameListener.class).named("Anna", 30);

		assertEquals(List.of("Anna"), recorder.calls);
	}

	@Test
	void triggerCallsOnlyListenersWhoseFilterAccepts() {
		ListenerManager manager = new ListenerManager();
		List<String> calls = new ArrayList<>();
		// The filter receives the same two arguments as named; age > 18 passes Anna (30) and
		// blocks Bob (12).
		manager.register((FilterTwoArguments<String, Integer>) (name, age) -> age > 18, (NameListener) (name, age) -> calls.add(name));

		manager.trigger(NameListener.class).named("Anna", 30);
		manager.trigger(NameListener.class).named("Bob", 12);

		assertEquals(List.of("Anna"), calls);
	}

	@Test
	void triggerAsyncCallsListenerOnExecutor() throws Exception {
		// The named thread lets the listener record where it ran.
		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "dispatcher"));
		ListenerManager manager = new ListenerManager(executor);
		CompletableFuture<String> call = new CompletableFuture<>();
		manager.register((NameListener) (name, age) -> call.complete(name + " " + age + " on " + Thread.currentThread().getName()));

		manager.triggerAsync(NameListener.class).named("Anna", 30);

		// The listener may run after triggerAsync returns, so the future is awaited for up to 10
		// s.
		assertEquals("Anna 30 on dispatcher", call.get(10, TimeUnit.SECONDS));
		executor.shutdown();
	}
}
