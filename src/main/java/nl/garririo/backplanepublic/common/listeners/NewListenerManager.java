/*
 * Declares no members, so instances carry no state or behaviour.
 */
package nl.garririo.backplanepublic.common.listeners;

public class NewListenerManager {
}
