package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the platform's cluster-wide cache, with its counters and set-if-absent; in memory,
 * since one JVM stands for the cluster.
 */
public class DistributeSessionlessCache {

    private final ConcurrentMap<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * True when the value was set, false when the key already held one.
     */
    public boolean putIfAbsent(String key, String value) {
        return values.putIfAbsent(key, value) == null;
    }

    /**
     * Adds delta to the number under key (absent counts as 0) and returns the new number.
     */
    public long increment(String key, long delta) {
        return Long.parseLong(values.merge(key, String.valueOf(delta),
                (old, add) -> String.valueOf(Long.parseLong(old) + Long.parseLong(add))));
    }
}
