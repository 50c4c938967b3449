/*
 * Wraps a StreamSource that is still being filled as a ByteSource whose input streams block until
 * bytes arrive. Each openStream call returns an independent reader that starts at byte 0 and keeps
 * its own read position. The reader reads whatever lies below the source's write position. Once it
 * has caught up, it registers a latch with the source and waits until a write, the end of writing
 * or a close counts that latch down.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamReadingByteSource extends ByteSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamReadingByteSource.class);

    private StreamSource streamSource;

    public StreamReadingByteSource(StreamSource streamSource) {
        this.streamSource = streamSource;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new InputStream() {
            // Bytes this reader has consumed so far; it never passes the source's write position.
            private long readPosition = 0;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Delegates to the array read. The mask turns a signed byte such as -1 into 255,
                // so -1 stays free to mean end of stream.
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                long writePosition = streamSource.getWritePosition();
                long unread = writePosition - readPosition;

                // Example: write position 100, read position 40 and length 1024 give 60. The int
                // cast holds because the result is at most length.
                int toRead = (int) Math.min(length, unread);
                while (toRead == 0) {
                    if (streamSource.writingIsDone()) {
                        return -1;
                    } else {
                        try {
                            CountDownLatch latch = new CountDownLatch(1);
                            // The last seen write position is passed so the source can release the
                            // latch at once if data came in before the latch was registered.
                            streamSource.registerWriteLatch(latch, writePosition);
                            if (!latch.await(600, TimeUnit.SECONDS)) {
                                throw new StreamClosedException("Did not receive any new data for 600 seconds (" + streamSource.getWritePosition() + ", " + readPosition + ")");
                            }
                            if (!streamSource.isOpen()) {
                                throw new StreamClosedException("Upload interrupted");
                            }
                            streamSource.unregisterWriteLatch(latch);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while waiting for data");
                        }

                        writePosition = streamSource.getWritePosition();
                        unread = writePosition - readPosition;

                        toRead = (int) Math.min(length, unread);
                    }
                }

                int read = streamSource.read(readPosition, buffer, offset, toRead);

                // A -1 from the source counts as end of stream only when writing is done;
                // otherwise it is reported as an error.
                if (read == -1) {
                    if (streamSource.writingIsDone()) {
                        return -1;
                    } else {
                        throw new IOException("Got -1, but not done yet");
                    }
                }

                readPosition += read;

                return read;
            }
        };
    }
}
