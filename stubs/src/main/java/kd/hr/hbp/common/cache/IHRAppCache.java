// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.cache;

/** One named region of the application cache. */
public interface IHRAppCache {

    /** The value under the key as the given type (converted when stored as another type); null if none. */
    <T> T get(String key, Class<T> type);

    /** Stores the value; a null value removes the key. */
    void put(String key, Object value);
}
