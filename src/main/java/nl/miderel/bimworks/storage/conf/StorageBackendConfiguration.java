package nl.miderel.bimworks.storage.conf;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import nl.miderel.bimworks.storage.DurabilityScope;
import nl.miderel.bimworks.storage.LocalStorageBackendConfiguration;

/**
 * The JSON "type" property picks the subclass by these names. A new subclass must be listed here,
 * and an unknown name fails to deserialize.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = LocalStorageBackendConfiguration.class, name = "local"),
    @JsonSubTypes.Type(value = MinioStorageBackendConfiguration.class, name = "minio"),
    @JsonSubTypes.Type(value = OffHeapStorageBackendConfiguration.class, name = "offheap")
})
public abstract class StorageBackendConfiguration {

    private long capacity = -1;
    private DurabilityScope durabilityScope;

    /**
     * Creates an instance.
     */
    public StorageBackendConfiguration() {
    }

    // Only this constructor sets durabilityScope to JVM. The no-arg one, used when reading JSON
    // that lacks that field, leaves it null.
    public StorageBackendConfiguration(long capacity) {
        this.capacity = capacity;
        this.durabilityScope = DurabilityScope.JVM;
    }

    /**
     * The maximum size of this storage medium. Notice
     * that the JVM has a separate limit for each type of memory (such as heap
     * space).
     *
     * @return the capacity in bytes or -1 if no capacity works on this level.
     */
    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public DurabilityScope getDurabilityScope() {
        return durabilityScope;
    }

    public void setDurabilityScope(DurabilityScope durabilityScope) {
        this.durabilityScope = durabilityScope;
    }

}
