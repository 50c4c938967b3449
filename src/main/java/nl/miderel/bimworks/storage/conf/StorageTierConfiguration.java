/*
 * Pairs one storage backend configuration with the cache replacement policy used for that tier.
 */
package nl.miderel.bimworks.storage.conf;

public class StorageTierConfiguration {
    /**
     * Defaults to NONE, so a tier never removes anything from its cache unless LRU is set.
     */
    private CacheReplacementPolicy cacheReplacementPolicy = CacheReplacementPolicy.NONE;
    /**
     * Stays null after the no-argument constructor until a backend configuration is set.
     */
    private StorageBackendConfiguration storageBackendConfiguration;
    
    /**
     * Creates an instance.
     */
    public StorageTierConfiguration() {}
    
    /**
     * Creates an instance with the desired storage configuration.
     * @param storageBackendConfiguration the backend configuration to use
     */
    public StorageTierConfiguration(StorageBackendConfiguration storageBackendConfiguration) {
        // Goes through the setter, so any logic added to setStorageBackendConfiguration also
        // applies when the tier is constructed.
        setStorageBackendConfiguration(storageBackendConfiguration);
    }

    public CacheReplacementPolicy getCacheReplacementPolicy() {
        return cacheReplacementPolicy;
    }

    public void setCacheReplacementPolicy(CacheReplacementPolicy cacheReplacementPolicy) {
        this.cacheReplacementPolicy = cacheReplacementPolicy;
    }

    public StorageBackendConfiguration getStorageBackendConfiguration() {
        return storageBackendConfiguration;
    }

    public void setStorageBackendConfiguration(StorageBackendConfiguration storageBackendConfiguration) {
        this.storageBackendConfiguration = storageBackendConfiguration;
    }
    
    
}
