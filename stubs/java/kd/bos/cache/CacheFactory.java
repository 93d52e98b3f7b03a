package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the platform's cache factory: one cache per region.
 */
public class CacheFactory {

    private static final ConcurrentMap<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // Regions live in this JVM only, not shared across cluster nodes as the platform's
        // distributed cache is.
        return REGIONS.computeIfAbsent(region, name -> new DistributeSessionlessCache());
    }
}
