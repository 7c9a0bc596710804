// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers of the salary/insurance base.
 */
public final class SITListUtil {

    private SITListUtil() {
    }

    /** True for null or an empty collection. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Joins the elements' string forms with the separator; null gives "". */
    public static String join(Collection<?> collection, String separator) {
        if (collection == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Object element : collection) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(element);
        }
        return builder.toString();
    }

    /**
     * Splits the list into consecutive sub-lists of at most batchSize elements (the last may be
     * shorter). A null or empty list gives an empty result.
     */
    public static <T> List<List<T>> split(List<T> list, Integer batchSize) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return result;
        }
        int size = batchSize == null || batchSize <= 0 ? list.size() : batchSize;
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }
}
