/*
 * Configures an off-heap storage backend and adds nothing to the inherited capacity and durability
 * settings.
 */
package nl.miderel.bimworks.storage.conf;

public class OffHeapStorageBackendConfiguration extends StorageBackendConfiguration {

    public OffHeapStorageBackendConfiguration() {
    }

    public OffHeapStorageBackendConfiguration(long capacity) {
        super(capacity);
    }

}
