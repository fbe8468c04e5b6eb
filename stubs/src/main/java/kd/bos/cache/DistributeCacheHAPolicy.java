/*
 * Stand-in for the platform's cache availability policy; the in-memory cache keeps the flags only.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean lockFree;
    private final boolean failover;

    public DistributeCacheHAPolicy(boolean lockFree, boolean failover) {
        this.lockFree = lockFree;
        this.failover = failover;
    }

    public boolean isLockFree() {
        return lockFree;
    }

    public boolean isFailover() {
        return failover;
    }
}
