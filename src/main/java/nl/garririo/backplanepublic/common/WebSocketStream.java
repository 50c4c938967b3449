/*
 * Stores numbered chunks received for one key in a file under the StreamManager's directory, while
 * readers from getByteSource read the same file at the same time. Chunks must arrive with sequence
 * IDs 0, 1, 2 and so on. write appends data, writeNull advances the sequence without data, and
 * writingDone, given the next ID, ends writing and reopens the file read-only. Registered latches
 * wake waiting readers on each non-empty write, at the end of writing and on close. The object's
 * own monitor keeps each seek together with its read or write, since they share one file pointer.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketStream implements Stream, Closeable, StreamSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketStream.class);

    private long start;
    private RandomAccessFile randomAccessFile;
    private volatile long writePosition = 0;
    /**
     * Starts at -1 so the first expected sequence ID is 0.
     */
    private volatile int lastWriteSequence = -1;
    private volatile long totalBytes;
    private volatile boolean writingDone;
    private Path path;

    private String key;
    private StreamMetaData streamMetaData;
    private final Set<CountDownLatch> writeLatches = new HashSet<>();
    private volatile boolean isOpen = true;

    /**
     * Shared by all instances; counts calls to close for the log line.
     */
    private static volatile int closed = 0;

    public WebSocketStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
        this.key = key;
        this.streamMetaData = streamMetaData;

        this.path = streamManager.getPath().resolve(getKey());

        try {
            // Mode "rw" creates the file if needed, and writing starts at position 0.
            randomAccessFile = new RandomAccessFile(path.toFile(), "rw");
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }

        start = System.nanoTime();
    }

    public void write(int sequenceId, ByteBuffer byteBuffer, int offset, int length) {
        try {
            // Example: after chunk 2 only ID 3 is accepted. An ID 4 is printed as an error and
            // dropped without advancing the sequence, so chunk 3 is still the one expected.
            if (sequenceId != lastWriteSequence + 1) {
                throw new IOException("Unexpected sequence ID (got " + sequenceId + ", expected " + (lastWriteSequence + 1) + ")");
            }

            synchronized (this) {
                // The seek comes first because reads move the shared file pointer. The data is
                // taken from the buffer's backing array, with offset counted within that array.
                randomAccessFile.seek(writePosition);
                randomAccessFile.write(byteBuffer.array(), offset, length);

                writePosition += length;

                // An empty chunk still advances the sequence but wakes no reader.
                if (length > 0) {
                    synchronized (writeLatches) {
                        for (CountDownLatch countDownLatch : writeLatches) {
                            countDownLatch.countDown();
                        }
                    }
                }
            }

            lastWriteSequence++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ByteSource getByteSource() {
        return new StreamReadingByteSource(this);
    }

    @Override
    public void close() throws IOException {
        closed++;
        LOGGER.info("Closed WSS: " + closed);
        // Readers woken below see isOpen as false and stop with a StreamClosedException.
        isOpen = false;
        synchronized (writeLatches) {
            for (CountDownLatch countDownLatch : writeLatches) {
                countDownLatch.countDown();
            }
        }
        this.randomAccessFile.close();
    }

    public void writingDone(int sequenceId) throws IOException {
        // Checked first, so a stream that missed a chunk is not marked done and does not look
        // complete.
        if (sequenceId != lastWriteSequence + 1) {
            throw new IOException("Unexpected sequence ID (got " + sequenceId + ", expected " + (lastWriteSequence + 1) + ")");
        }

        // The flag is set before the latches are counted down, so a woken reader that has caught
        // up sees writing done and returns end of stream.
        totalBytes = writePosition;
        writingDone = true;
        synchronized (this) {
            randomAccessFile.close();
            // The file is reopened under the same lock that read takes, so no read uses the closed
            // file.
            randomAccessFile = new RandomAccessFile(path.toFile(), "r");
        }

        synchronized (writeLatches) {
            for (CountDownLatch countDownLatch : writeLatches) {
                countDownLatch.countDown();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return streamMetaData;
    }

    public void writeNull(int sequenceId) {
        // Advances the expected sequence by one without writing anything, which keeps later IDs in
        // step.
        lastWriteSequence++;
    }

    @Override
    public long getWritePosition() {
        return writePosition;
    }

    @Override
    public boolean writingIsDone() {
        return writingDone;
    }

    @Override
    public void registerWriteLatch(CountDownLatch writeLatch, long writePosition) {
        // Registering on a closed stream releases the latch at once, so the reader notices the
        // closed state without waiting.
        // Checked under the lock that close counts down under, so a close cannot slip in between.
        synchronized (writeLatches) {
            if (!isOpen) {
                writeLatch.countDown();
                return;
            }
            writeLatches.add(writeLatch);
        }

        // Data may have arrived (or writing finished) before the latch was registered
        if (writePosition != this.writePosition || writingDone) {
            writeLatch.countDown();
        }
    }

    @Override
    public void unregisterWriteLatch(CountDownLatch writeLatch) {
        synchronized (writeLatches) {
            writeLatches.remove(writeLatch);
        }
    }

    @Override
    public int read(long readPosition, byte[] buffer, int offset, int length) throws IOException {
        // Runs under the same lock as write and returns -1 at the end of the file.
        synchronized (this) {
            randomAccessFile.seek(readPosition);
            return randomAccessFile.read(buffer, offset, length);
        }
    }
}
