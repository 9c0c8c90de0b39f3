// Stand-in for the platform: a node-local cache; an entry expires timeout seconds after its put (time to live) or its last read.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;

    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized Object get(String key) {
        Object[] e = entries.get(key);
        if (e == null) {
            return null;
        }
        long now = CacheFactory.now();
        if (now - (Long) e[1] >= (e.length > 2 ? (Integer) e[2] : config.getTimeout()) * 1000L) {
            entries.remove(key);
            return null;
        }
        if (!config.isTimeToLive()) {
            e[1] = now;
        }
        return e[0];
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[]{value, CacheFactory.now()});
        Iterator<String> oldest = entries.keySet().iterator();
        while (entries.size() > config.getMaxItemSize() && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }

    /** Puts an entry with its own timeout in seconds. */
    public synchronized void put(String key, Object value, int timeout) {
        put(key, value);
        entries.put(key, new Object[]{value, CacheFactory.now(), timeout});
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }
}
