package nl.garririo.backplanepublic.common;

/**
 * A request could not be routed to a node that runs its task.
 */
public class RoutingException extends Exception {
}
