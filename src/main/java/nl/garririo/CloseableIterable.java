/*
 * An Iterable that can also be closed, as with try-with-resources.
 */
package nl.garririo;

public interface CloseableIterable<T> extends Iterable<T>, AutoCloseable {
}
