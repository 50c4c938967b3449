package nl.garririo.backplanepublic.common;

/**
 * Receives a task's final Response.
 */
public interface ResponseListener extends Listener {

	void response(Response response);

	@Override
	default void process(UpdateInterface update) {
		response((Response) update);
	}
}
