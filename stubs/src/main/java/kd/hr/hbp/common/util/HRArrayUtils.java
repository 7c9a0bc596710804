// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.util;

/** Array checks of the HR base. */
public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    /** True for null or a zero-length array. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
