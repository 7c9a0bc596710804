// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.cache;

import kd.bos.cache.LocalCacheStore;

/**
 * The cache of an application, in memory for the whole JVM: one region per app id, shared with the other
 * app-cache stand-ins through {@link LocalCacheStore}. Values are kept as they were put.
 */
public final class AppCache implements IAppCache {

    private final String appId;

    private AppCache(String appId) {
        this.appId = appId;
    }

    /** The cache of this app (created empty on first use). */
    public static IAppCache get(String appId) {
        return new AppCache(appId);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return LocalCacheStore.get(appId, key, type);
    }

    @Override
    public void put(String key, Object value) {
        LocalCacheStore.put(appId, key, value);
    }

    @Override
    public void remove(String key) {
        LocalCacheStore.region(appId).remove(key);
    }
}
