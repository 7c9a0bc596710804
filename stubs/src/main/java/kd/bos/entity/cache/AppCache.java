// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.cache;

import kd.bos.cache.RegionCache;

/**
 * The cache of an application, in memory for the whole JVM: one region per app id, shared with the other
 * app-cache stand-ins through {@link kd.bos.cache.LocalCacheStore}. Values are kept as they were put.
 */
public final class AppCache extends RegionCache implements IAppCache {

    private AppCache(String appId) {
        super(appId);
    }

    /** The cache of this app (created empty on first use). */
    public static IAppCache get(String appId) {
        return new AppCache(appId);
    }
}
