// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.cache;

import kd.bos.cache.LocalCacheStore;

/**
 * The application cache of the HR base: named regions of values, in memory for the whole JVM.
 * A region is the same whether reached here or through SITAppCache (both sit on
 * {@link LocalCacheStore}). Values are kept as they were put, not serialized.
 */
public final class HRAppCache implements IHRAppCache {

    private final String region;

    private HRAppCache(String region) {
        this.region = region;
    }

    /** The region of that name (created empty on first use). */
    public static IHRAppCache get(String region) {
        return new HRAppCache(region);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return LocalCacheStore.get(region, key, type);
    }

    @Override
    public void put(String key, Object value) {
        LocalCacheStore.put(region, key, value);
    }

    @Override
    public void remove(String key) {
        LocalCacheStore.region(region).remove(key);
    }

    @Override
    public void clear() {
        LocalCacheStore.region(region).clear();
    }
}
