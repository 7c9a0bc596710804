// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * The page cache of one page, found by its page id. As on the platform, two instances made with the same page id
 * see the same values (a plugin can write into another page's cache with {@code new PageCache(otherPageId)}); here
 * the values live in one in-memory map per page id for the whole process.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> STORE = new HashMap<String, Map<String, String>>();

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values(boolean create) {
        synchronized (STORE) {
            Map<String, String> values = STORE.get(pageId);
            if (values == null && create) {
                values = new LinkedHashMap<String, String>();
                STORE.put(pageId, values);
            }
            return values;
        }
    }

    @Override
    public String get(String key) {
        synchronized (STORE) {
            Map<String, String> values = values(false);
            return values == null ? null : values.get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (STORE) {
            if (value == null) {
                remove(key);
            } else {
                values(true).put(key, value);
            }
        }
    }

    @Override
    public void remove(String key) {
        synchronized (STORE) {
            Map<String, String> values = values(false);
            if (values != null) {
                values.remove(key);
            }
        }
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }
}
