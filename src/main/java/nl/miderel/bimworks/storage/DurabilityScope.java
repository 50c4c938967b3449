package nl.miderel.bimworks.storage;

public enum DurabilityScope {

    JVM(null, true), // Safe for JVM failure
    SYSTEM_UPTIME(JVM, true), // Safe for system uptime
    SYSTEM_REBOOT(SYSTEM_UPTIME, true), // Safe for system reboot
    GLOBAL_SYNC(SYSTEM_REBOOT, true), // Syncing to designated storage (possibly traversing a network of RAIDs)
    GLOBAL_ASYNC(SYSTEM_REBOOT, false); // Sync to network, but sync can continue after local commit

    /**
     * Next weaker scope. A constant must be declared after its up, since enum arguments can only
     * name earlier constants.
     */
    private DurabilityScope up;
    private boolean sync;

    private DurabilityScope(DurabilityScope up, boolean sync) {
        this.up = up;
        this.sync = sync;
    }

    /**
     * For example, GLOBAL_ASYNC satisfies SYSTEM_UPTIME, while the siblings GLOBAL_SYNC and
     * GLOBAL_ASYNC never satisfy each other.
     */
    boolean satisfies(DurabilityScope other) {
        DurabilityScope traversal = this;
        while (traversal != null) {
            if (traversal == other) {
                return true;
            }
            traversal = traversal.up;
        }
        return false;
    }

    public boolean isSync() {
        return sync;
    }

}
