/*
 * An Iterator that can also be closed, as with try-with-resources.
 */
package nl.garririo;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
}
