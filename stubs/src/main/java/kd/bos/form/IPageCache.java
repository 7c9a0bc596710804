// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

/** String key/value cache that lives as long as one page (form instance). See {@link PageCache}. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Same as put, for large values. */
    void putBigObject(String key, String value);

    String getBigObject(String key);
}
