package nl.garririo.backplanepublic.common;

/**
 * Receives the updates of one response type that a task gets pushed.
 */
public interface Listener {

	void process(UpdateInterface update);
}
