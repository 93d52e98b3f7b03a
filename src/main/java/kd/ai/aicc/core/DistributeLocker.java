package kd.ai.aicc.core;

/**
 * Cluster-wide lock kept in the shared cache. lock never waits.
 */
public class DistributeLocker {

    private DistributeLocker() {
    }

    /**
     * True when this caller took the lock, false when someone holds it.
     */
    public static boolean lock(String key) {
        return CacheHelper.putStringIfAbsent(key, "1");
    }

    public static void releaseLock(String key) {
        CacheHelper.removeKey(key);
    }
}
