package nl.miderel.bimworks.storage;

/**
 * Coarse storage class: fast but volatile memory versus persistent storage.
 */
public enum Durability {

    VOLATILE, // Volatile: everything stored in speedy, but volatile storage (such as heap memory of the JVM)
    PERSISTENT // Persistent: persistent (such as in DBs) storage
}
