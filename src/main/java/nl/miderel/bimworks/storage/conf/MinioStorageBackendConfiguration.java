package nl.miderel.bimworks.storage.conf;

/**
 * Storage backend on a MinIO object store, the "minio" type; it adds no settings.
 */
public class MinioStorageBackendConfiguration extends StorageBackendConfiguration {
}
