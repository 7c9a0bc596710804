// Stand-in helper (not called by the module): a plain in-memory IPageCache that a view implementation can hold.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** In-memory page cache of one page, keyed by page id. */
public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }


    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    /** Copy of all entries (for the host's display and tests). */
    public Map<String, String> getAll() {
        return new LinkedHashMap<String, String>(values);
    }
}
