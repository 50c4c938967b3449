/*
 * Two-argument filter; ListenerHandle casts to it in its two-argument filter overload.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface FilterTwoArguments<A,B> extends Filter {
    boolean filter(A arg1, B arg2);
}
