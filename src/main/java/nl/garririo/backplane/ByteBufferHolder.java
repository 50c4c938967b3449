/*
 * Holds a byte array that one thread builds and others wait for, exposed as a Future. A producer
 * either passes complete data to the constructor, or fills the buffer through init, add or set and
 * then calls close. Calling exception instead completes the holder with a failure. The
 * single-count latch releases every get at the first close or exception, and later calls change
 * nothing. get returns the whole backing array, so after init its length is the init length,
 * whatever was added.
 */
package nl.garririo.backplane;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ByteBufferHolder implements Future<byte[]> {
    private ByteBuffer buffer;
    /**
     * Count one, released by the data constructor, close or exception. The latch's release also
     * makes earlier writes to buffer and exception visible to the threads waiting in get.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private Exception exception;

    public ByteBufferHolder() {
    }

    public ByteBufferHolder(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
        countDownLatch.countDown();
    }

    public void init(int length) {
        this.buffer = ByteBuffer.allocate(length);
    }

    /**
     * Needs init or set first. A chunk larger than the remaining space throws
     * BufferOverflowException.
     */
    public void add(byte[] chunk) {
        buffer.put(chunk);
    }

    public void set(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Adds the chunk's remaining bytes; on first use the buffer is sized by them, and it grows when
     * a later chunk does not fit.
     */
    public void add(ByteBuffer chunk) {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(chunk.remaining());
        } else if (buffer.remaining() < chunk.remaining()) {
            // Example: 4 bytes written with no room left and a 3-byte chunk gives a 7-byte buffer
            // holding the 4 old bytes, with position 4 and room for 3.
            buffer = ByteBuffer.allocate(buffer.position() + chunk.remaining()).put(buffer.array(), 0, buffer.position());
        }
        buffer.put(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
    }

    public void close() {
        countDownLatch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public byte[] get() throws InterruptedException, ExecutionException {
        countDownLatch.await();

        if (exception != null) {
            throw new ExecutionException(exception);
        }

        return buffer.array();
    }

    @Override
    public byte[] get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (countDownLatch.await(timeout, unit)) {
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return buffer.array();
        } else {
            throw new TimeoutException("Timeout exceeded");
        }
    }

    public void exception(Exception exception) {
        this.exception = exception;
        countDownLatch.countDown();
    }
}
