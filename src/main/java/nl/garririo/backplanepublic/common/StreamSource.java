package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Contract between a writer filling a backing store and StreamReadingByteSource readers.
 * Implementations must count down registered latches when data is added, writing finishes or the
 * source closes. Otherwise readers block until their timeout, and only bytes below
 * getWritePosition may be read.
 */
public interface StreamSource {
    /**
     * This method returns the current write position of this stream, which is used by the StreamReadingByteSource
     * to see if reading can be done.
     *
     * @return Number of bytes that has been received (and is ready to be processed and read)
     */
    long getWritePosition();

    /**
     * This method should return true if there is, and can be, no more data to be added to this StreamSource.
     *
     * @return true - if done (closing), false otherwise
     */
    boolean writingIsDone();

    /**
     * This method registers a CountDownLatch which should be called when more data has been added to this StreamSource.
     *
     * @param writeLatch     CountDownLatch which should be triggered when new data comes in
     * @param writePosition  Write position last seen by the reader
     */
    void registerWriteLatch(CountDownLatch writeLatch, long writePosition);

    /**
     * Unregisters a CountDownLatch, which can happen when we're not interested in the event any more.
     *
     * @param writeLatch
     */
    void unregisterWriteLatch(CountDownLatch writeLatch);

    /**
     * Read a number of bytes from the StreamSource at the specified position.
     *
     * @param readPosition
     * @param buffer
     * @param offset
     * @param length
     * @return
     * @throws IOException
     */
    int read(long readPosition, byte[] buffer, int offset, int length) throws IOException;

    /**
     * Method to indicate whether the stream is still ok, in which case reading can continue.
     *
     * @return
     */
    boolean isOpen();
}
