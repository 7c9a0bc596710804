// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.orm.util;

/** The same emptiness tests as {@link kd.bos.util.CollectionUtils}, under this package's name. */
public final class CollectionUtils extends kd.bos.util.CollectionUtils {

    private CollectionUtils() {
    }
}
