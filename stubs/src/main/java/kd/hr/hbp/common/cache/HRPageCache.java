// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.LocalCacheStore;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Typed access to the page cache of a view. Values live in the view's own {@link IPageCache}
 * (so they last as long as the page): text as it is, anything else as JSON written with its
 * types (longs stay longs), read back as the type asked for.
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** Stores the value; null removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSON.toJSONString(value, SerializerFeature.WriteClassName));
        }
    }

    /** The value under the key as the given type; null if none. */
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(text);
        }
        return LocalCacheStore.convert(JSON.parse(text), type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
