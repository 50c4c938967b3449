/*
 * Marker supertype that lets ListenerHandle hold filters of any arity.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface Filter {}
