// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.util.TypeUtils;

/** Reading values out of JSON-born custom parameters. */
public final class HRJSONUtils {

    private HRJSONUtils() {
    }

    /**
     * A custom parameter as a Long: custom parameters come back from JSON as Integer, Long or
     * text, so each is turned into a Long; null or blank text gives null.
     */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return TypeUtils.castToLong(text);
    }
}
