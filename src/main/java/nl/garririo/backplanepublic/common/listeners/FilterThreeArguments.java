/*
 * Three-argument filter; ListenerHandle casts to it in its three-argument filter overload.
 */
package nl.garririo.backplanepublic.common.listeners;

public interface FilterThreeArguments<A,B,C> extends Filter {
    boolean filter(A arg1, B arg2, C arg3);
}
