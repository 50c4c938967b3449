/*
 * Lets a producer write bytes through an OutputStream into a file named by the key under the
 * StreamManager's directory, while readers from getByteSource read the same file as it grows. Each
 * non-empty write moves the write position and counts down every registered latch, so a waiting
 * StreamReadingByteSource reader wakes. close marks writing done, reopens the file read-only and
 * wakes readers again; they then read to the end and get end of stream. isOpen always returns
 * true, so readers of this stream end by end of stream, never by interruption.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteableStream extends OutputStream implements Stream, StreamSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(WriteableStream.class);

    private String key;
    private StreamMetaData streamMetaData;
    private Path path;
    private RandomAccessFile randomAccessFile;
    private volatile long writePosition = 0;
    private volatile boolean writingDone;

    /**
     * Latches of readers waiting for data. They are guarded by the set's own monitor and counted
     * down under it.
     */
    private final Set<CountDownLatch> latches = new HashSet<>();

    public WriteableStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
        this.key = key;
        this.streamMetaData = streamMetaData;

        this.path = streamManager.getPath().resolve(getKey());

        try {
            randomAccessFile = new RandomAccessFile(path.toFile(), "rw");
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ByteSource getByteSource() {
        return new StreamReadingByteSource(this);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return streamMetaData;
    }

    @Override
    public void write(int b) throws IOException {
        synchronized (this) {
            // The seek comes first because reads move the shared file pointer.
            randomAccessFile.seek(writePosition);
            randomAccessFile.write(b);
            writePosition++;

            synchronized (latches) {
                for (CountDownLatch latch : latches) {
                    latch.countDown();
                }
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized (this) {
            randomAccessFile.seek(writePosition);
            randomAccessFile.write(b, off, len);
            writePosition += len;

            // A zero-length write wakes no reader.
            if (len > 0) {
                synchronized (latches) {
                    for (CountDownLatch latch : latches) {
                        latch.countDown();
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Computed before the flag is set, so only the first close reopens the file.
        boolean reopen = !writingDone;
        writingDone = true;

        // Logs the first 10 characters of the key. Keys from StreamManager.createWriteableStream
        // are 128 hex characters; a key shorter than 10 would make this throw.
        LOGGER.info("Writing done for " + getKey().substring(0, 10));

        synchronized (this) {
            randomAccessFile.close();
            // After the first close, the file is reopened read-only so readers can still read what
            // was written. Further writes then fail with an IOException. A second close, as
            // StreamManager.remove makes, releases that read-only file.
            if (reopen) {
                randomAccessFile = new RandomAccessFile(path.toFile(), "r");
            }
        }
        synchronized (latches) {
            // Woken readers see writing done, read whatever is left and then get end of stream.
            latches.forEach(CountDownLatch::countDown);
        }
    }

    public StreamDescriptor getReadableStreamDescriptor() {
        return new LocalStreamDescriptor(key, null);
    }

    /**
     * Returns the same value as getWritePosition.
     */
    public long getBytesWritten() {
        return writePosition;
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
        synchronized (latches) {
            // The latch is added before the position check, so a write that comes after the check
            // still finds it and releases it.
            latches.add(writeLatch);
            // Data may have arrived (or writing finished) before the latch was registered
            if (writePosition != this.writePosition || writingDone) {
                writeLatch.countDown();
            }
        }
    }

    @Override
    public void unregisterWriteLatch(CountDownLatch writeLatch) {
        synchronized (latches) {
            latches.remove(writeLatch);
        }
    }

    @Override
    public int read(long readPosition, byte[] buffer, int offset, int length) throws IOException {
        // Runs under the same lock as the writes and returns -1 past the end of the file.
        synchronized (this) {
            randomAccessFile.seek(readPosition);
            return randomAccessFile.read(buffer, offset, length);
        }
    }

    @Override
    public boolean isOpen() {
        return true;
    }
}
