// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.cache;

import kd.bos.cache.RegionCache;

/**
 * The application cache of the salary/insurance base: named regions of values, in memory for
 * the whole JVM. A region is the same whether reached here or through HRAppCache (both sit on
 * {@link kd.bos.cache.LocalCacheStore}). Values are kept as they were put, not serialized.
 */
public final class SITAppCache extends RegionCache implements ISITAppCache {

    private SITAppCache(String region) {
        super(region);
    }

    /** The region of that name (created empty on first use). */
    public static ISITAppCache get(String region) {
        return new SITAppCache(region);
    }
}
