// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.util;

/** The same string tests as {@link kd.bos.dataentity.utils.StringUtils}, under this package's name. */
public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
