/*
 * Single-argument filter; ListenerHandle.filter(Object) casts to it and returns its result.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface FilterOneArgument<A> extends Filter {
    public boolean filter(A arg);
}
