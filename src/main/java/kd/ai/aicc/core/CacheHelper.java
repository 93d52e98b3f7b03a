package kd.ai.aicc.core;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Cluster-wide cache of the module, region Constant.APPCACHE_KEY.
 */
public class CacheHelper {

    private static final DistributeSessionlessCache cache = CacheFactory.getDistributeSessionlessCache(Constant.APPCACHE_KEY);

    private CacheHelper() {
    }

    public static String getString(String key) {
        return cache.get(key);
    }

    public static void putString(String key, String value) {
        cache.put(key, value);
    }

    /**
     * True when the value was put, false when the key already held one.
     */
    public static boolean putStringIfAbsent(String key, String value) {
        return cache.putIfAbsent(key, value);
    }

    public static void removeKey(String key) {
        cache.remove(key);
    }

    /**
     * Adds delta to the cluster counter under key and returns its new value.
     */
    public static long increment(String key, long delta) {
        return cache.increment(key, delta);
    }
}
