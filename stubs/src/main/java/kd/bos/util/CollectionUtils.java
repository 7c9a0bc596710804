// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

/** Null-safe emptiness tests for collections and maps. */
public class CollectionUtils {

    protected CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
