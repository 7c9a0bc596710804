// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.cache;

/** Entry to the platform caches; here only the temp-file cache is offered. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
