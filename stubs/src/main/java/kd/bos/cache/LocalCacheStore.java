// Stand-in internal helper (not a platform class): the one in-memory store behind the stand-in's app caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Named cache regions of this JVM. Every app-cache stand-in (HRAppCache, SITAppCache, the
 * entity AppCache) keeps its values here, so the same region name gives the same map whichever
 * of them is used. Values are kept as they were put (no copy); a null value removes the key.
 */
public final class LocalCacheStore {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private LocalCacheStore() {
    }

    /** The live map of a region, created empty on first use. */
    public static Map<String, Object> region(String name) {
        return REGIONS.computeIfAbsent(name == null ? "" : name, k -> new ConcurrentHashMap<>());
    }

    public static void put(String region, String key, Object value) {
        if (value == null) {
            region(region).remove(key);
        } else {
            region(region).put(key, value);
        }
    }

    public static Object get(String region, String key) {
        return region(region).get(key);
    }

    /**
     * The value as the given type: as-is when it already is one, otherwise converted the way a
     * JSON round trip would (numbers between number types, text to numbers/booleans, ...).
     */
    public static <T> T get(String region, String key, Class<T> type) {
        return convert(get(region, key), type);
    }

    public static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == null || type.isInstance(value)) {
            @SuppressWarnings("unchecked")
            T t = (T) value;
            return t;
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }
}
