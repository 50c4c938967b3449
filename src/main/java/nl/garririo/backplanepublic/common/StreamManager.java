package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of streams by key, each spooled to or read from files under one directory. Callers may
 * wait for a key that has not been registered yet.
 */
public class StreamManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamManager.class);

    /**
     * Each call on the registry is synchronized on its own. The waiting map is guarded separately
     * by synchronizing on the map itself.
     */
    private final Map<String, Stream> registeredStreams = Collections.synchronizedMap(new HashMap<String, Stream>());
    /**
     * Holds one latch per awaited key, shared by every caller waiting on that key. putStream
     * counts it down and drops it.
     */
    private final Map<String, CountDownLatch> waiting = new HashMap<>();
    private final Random random = new SecureRandom();
    private final Path path;

    /**
     * Initialize this StreamManager, with 'path' referring to the directory which will contain the streams this
     * StreamManager manages.
     *
     * @param path
     */
    public StreamManager(Path path) {
        this.path = path;

        // A failure to create the directory is only logged, so construction still succeeds and
        // later file writes under path fail instead. createDirectory does not create missing
        // parent directories.
        if (!Files.exists(path)) {
            try {
                Files.createDirectory(path);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }

    public Path getPath() {
        return path;
    }

    public StreamDescriptor registerStream(String key, ByteSource source, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        putStream(new HttpUploadStream(key, source, streamMetaData));
        // Metadata is optional here; null metadata gives a descriptor with no filename.
        return new LocalStreamDescriptor(key, streamMetaData != null ? streamMetaData.getFilename() : null);
    }

    public StreamDescriptor registerStream(String key, Path path, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        putStream(new HttpUploadStream(key, path, streamMetaData));
        return new LocalStreamDescriptor(key, streamMetaData != null ? streamMetaData.getFilename() : null);
    }

    public StreamDescriptor registerStream(Path path, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        String key = generateKey();
        putStream(new HttpUploadStream(key, path, streamMetaData));
        // Unlike the keyed overloads, streamMetaData must not be null, since getFilename is called
        // on it unconditionally.
        return new LocalStreamDescriptor(key, streamMetaData.getFilename());
    }

    public void remove(String key) throws StreamNotFoundException {
        Stream stream;
        if ((stream = registeredStreams.remove(key)) != null) {
            // The stream's life ends here, so a WriteableStream's file, kept open for readers after
            // its writer closed, is closed for good.
            if (stream instanceof WriteableStream) {
                try {
                    ((WriteableStream) stream).close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        } else {
            throw new StreamNotFoundException("Stream with identifier " + key + " not found");
        }
    }

    public ByteSource getSource(String key) throws StreamNotFoundException {
        Stream stream;
        if ((stream = registeredStreams.get(key)) != null) {
            return stream.getByteSource();
        } else {
            throw new StreamNotFoundException("Stream with identifier " + key + " not found");
        }
    }

    /**
     * Obtain the source of the stream with the given key, waiting up to the given timeout for it to be registered.
     *
     * @return
     */
    public ByteSource getSource(String key, long timeout, TimeUnit timeUnit) throws StreamNotFoundException, InterruptedException {
        Stream stream;
        if ((stream = registeredStreams.get(key)) != null) {
            return stream.getByteSource();
        } else {
            CountDownLatch latch = null;
            // Lookup and insert happen under one lock, so concurrent waiters for the same key
            // share a single latch.
            synchronized (waiting) {
                // Looked up again under the lock putStream counts down under, so a stream put
                // since the first lookup is not missed.
                if ((stream = registeredStreams.get(key)) != null) {
                    return stream.getByteSource();
                }
                if (waiting.containsKey(key)) {
                    latch = waiting.get(key);
                } else {
                    latch = new CountDownLatch(1);
                    waiting.put(key, latch);
                }
            }

            // A true result means putStream released the latch, so the stream is fetched from the
            // registry again. On timeout, StreamNotFoundException is thrown.
            if (latch.await(timeout, timeUnit)) {
                return registeredStreams.get(key).getByteSource();
            }

            throw new StreamNotFoundException("Stream not found");
        }
    }

    public Stream getStream(String key) throws StreamNotFoundException {
        Stream stream;
        if ((stream = registeredStreams.get(key)) != null) {
            return stream;
        } else {
            throw new StreamNotFoundException("Stream with identifier " + key + " not found");
        }
    }

    public StreamDescriptor getLocalStreamDescriptor(String key) throws StreamNotFoundException {
        // Does not consult the registry; the key need not be registered.
        return new LocalStreamDescriptor(key, null);
    }

    public ByteSource getSource(StreamDescriptor streamDescriptor) {
        return null;
    }

    public void backupStreamAsync(String key, String path, int tries, TimeUnit timeUnit) throws StreamBackupException {
        throw new UnsupportedOperationException("Not supported in non-Node configuration");
    }

    public StreamDescriptor getPrivateDownloadLink(final String target, String target2, String username, String password) throws StreamBackupException {
        throw new UnsupportedOperationException("Not supported in non-Node configuration");
    }

    public void backupStreamSync(String key, String path, int tries, TimeUnit timeUnit) throws StreamBackupException {
        throw new UnsupportedOperationException("Not supported in non-Node configuration");
    }

    /**
     * Register an InputStream on the StreamManager. It will be copied to disk under a generated key.
     *
     * @param inputStream
     * @return
     */
    public String registerStream(InputStream inputStream) throws StreamAlreadyRegisteredException {
        return registerStream(null, inputStream);
    }

    /**
     * Registers an InputStream on the StreamManager, with a key to identify it later.
     *
     * @param key
     * @param inputStream
     * @throws StreamAlreadyRegisteredException
     */
    public String registerStream(String key, InputStream inputStream) throws StreamAlreadyRegisteredException {
        // A null key means a generated one.
        if (key == null) {
            key = generateKey();
        }

        if (registeredStreams.containsKey(key)) {
            throw new StreamAlreadyRegisteredException(key);
        }

        // The file on disk is checked as well as the registry, so a key whose file already exists
        // in the directory is rejected even when it is not registered.
        Path path = this.path.resolve(key);
        if (Files.exists(path)) {
            throw new StreamAlreadyRegisteredException("File exists: " + path);
        }

        // The buffered stream is declared last so it closes first and flushes into the file stream
        // before that closes. A copy failure is thrown unchecked and nothing is registered.
        try (
                OutputStream fileOutputStream = Files.newOutputStream(path);
                OutputStream outputStream = new BufferedOutputStream(fileOutputStream)
        ) {
            ByteStreams.copy(inputStream, outputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Registered only after the file is written and closed, so readers see the complete
        // content. The ByteSource reopens the file on each openStream.
        putStream(new HttpUploadStream(key, com.google.common.io.Files.asByteSource(path.toFile()), null));

        return key;
    }

    public StreamDescriptor createSignedStream(Path path, LocalDateTime localDateTime, StreamMetaData streamMetaData) {
        String key = generateKey();
        return new SignedStreamDescriptor(key, path, localDateTime, streamMetaData);
    }

    public StreamDescriptor registerStream(ByteSource byteSource, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        String key = generateKey();
        registerStream(key, byteSource, streamMetaData);
        // streamMetaData must not be null here.
        return new LocalStreamDescriptor(key, streamMetaData.getFilename());
    }

    public WriteableStream createWriteableStream(StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        String key = generateKey();
        WriteableStream stream = new WriteableStream(this, key, streamMetaData);
        putStream(stream);
        return stream;
    }

    /**
     * 64 random bytes hex-encode to a 128-character key; for example, the bytes 0x0a, 0xff become
     * "0aff".
     */
    private String generateKey() {
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }

    /**
     * Returns the existing WebSocketStream for the key, or null when the key holds another kind of
     * stream. When the key is absent, it creates and registers a new one with empty metadata.
     */
    public WebSocketStream getStreamWriter(String key) throws StreamAlreadyRegisteredException {
        if (registeredStreams.containsKey(key)) {
            Stream stream = registeredStreams.get(key);
            if (stream instanceof WebSocketStream) {
                return (WebSocketStream) stream;
            } else {
                return null;
            }
        } else {
            WebSocketStream wss = new WebSocketStream(this, key, new StreamMetaData(null, null));
            putStream(wss);
            return wss;
        }
    }

    public SafeWebSocketStream getSafeStreamWriter(String key) throws StreamNotFoundException {
        // Unlike getStreamWriter, this never creates a stream. A missing key throws, and another
        // kind of stream yields null.
        if (registeredStreams.containsKey(key)) {
            Stream stream = registeredStreams.get(key);
            if (stream instanceof SafeWebSocketStream) {
                return (SafeWebSocketStream) stream;
            } else {
                return null;
            }
        } else {
            throw new StreamNotFoundException(key);
        }
    }

    public boolean has(String key) {
        return registeredStreams.containsKey(key);
    }

    public SafeWebSocketStream createSafeStreamWriter(String key, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        SafeWebSocketStream sws = new SafeWebSocketStream(this, key, streamMetaData);
        putStream(sws);
        return sws;
    }

    public WebSocketStream createStreamWriter(String key, StreamMetaData streamMetaData) throws StreamAlreadyRegisteredException {
        WebSocketStream wss = new WebSocketStream(this, key, streamMetaData);
        putStream(wss);
        return wss;
    }

    /**
     * A duplicate key throws before anything is stored. After the put, any getSource(key, timeout,
     * unit) waiter is released, so its follow-up lookup finds the stream, and the used latch is
     * dropped from the waiting map.
     */
    public void putStream(Stream stream) throws StreamAlreadyRegisteredException {
        if (registeredStreams.putIfAbsent(stream.getKey(), stream) != null) {
            throw new StreamAlreadyRegisteredException(stream.getKey());
        }

        synchronized (waiting) {
            CountDownLatch latch = waiting.remove(stream.getKey());
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
