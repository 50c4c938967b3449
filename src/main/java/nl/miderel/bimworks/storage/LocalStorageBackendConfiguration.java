/*
 * Configures a storage backend on the local file system by adding a directory path to the
 * inherited capacity and durability settings.
 */
package nl.miderel.bimworks.storage;

import java.nio.file.Path;

import nl.miderel.bimworks.storage.conf.StorageBackendConfiguration;

public class LocalStorageBackendConfiguration extends StorageBackendConfiguration {

    private String path;

    public LocalStorageBackendConfiguration(Path path, long capacity) {
        super(capacity);
        // Stores the absolute form, so a relative path is resolved against the working directory
        // at construction time.
        this.path = path.toAbsolutePath().toString();
    }

    /**
     * Leaves path null, capacity at -1 and durability scope null.
     */
    public LocalStorageBackendConfiguration() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
