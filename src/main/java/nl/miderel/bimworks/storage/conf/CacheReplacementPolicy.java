package nl.miderel.bimworks.storage.conf;

/**
 * Tiers default to NONE, so caches never evict unless configured.
 */
public enum CacheReplacementPolicy {

    NONE, // Never remove anything from the cache
    LRU; // Every time the cache is full, ditch the least recently used
}
