// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.cache;

/** The cache of one application: values by key. */
public interface IAppCache {

    /** The value under the key as the given type, or null. */
    <T> T get(String key, Class<T> type);

    /** Keeps the value under the key (a null value removes the key). */
    void put(String key, Object value);

    void remove(String key);
}
