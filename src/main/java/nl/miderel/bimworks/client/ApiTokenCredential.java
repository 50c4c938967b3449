package nl.miderel.bimworks.client;

/**
 * The rights an API token grants; sent to the server by constant name.
 */
public enum ApiTokenCredential {
    READ,
    WRITE
}
