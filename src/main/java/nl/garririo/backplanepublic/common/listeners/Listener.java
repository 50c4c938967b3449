package nl.garririo.backplanepublic.common.listeners;

/**
 * Listener is the marker interface that all listeners must extend
 *
 */
public interface Listener {
    
}
