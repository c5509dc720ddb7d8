/*
 * Stand-in of the accounting-system cache service: the cached accounting system models, held in
 * memory, which clear() drops so they are read afresh.
 */
package kd.fi.bd.accsyscache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccSysModelCacheService {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> cache() {
        return CACHE;
    }

    public void clear() {
        CACHE.clear();
    }
}
