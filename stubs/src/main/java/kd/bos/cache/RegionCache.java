// Stand-in internal helper (not a platform class): one named region of LocalCacheStore, the body of the app caches.
package kd.bos.cache;

/**
 * Reads and writes one region of {@link LocalCacheStore}. The app-cache stand-ins (the entity AppCache,
 * HRAppCache, SITAppCache) are this region access under their own names and interfaces.
 */
public class RegionCache {

    private final String region;

    protected RegionCache(String region) {
        this.region = region;
    }

    public <T> T get(String key, Class<T> type) {
        return LocalCacheStore.get(region, key, type);
    }

    public void put(String key, Object value) {
        LocalCacheStore.put(region, key, value);
    }

    public void remove(String key) {
        LocalCacheStore.region(region).remove(key);
    }

    public void clear() {
        LocalCacheStore.region(region).clear();
    }
}
