/*
 * Replaces any zero-valued BigDecimal with BigDecimal.ZERO and returns all other values unchanged.
 */
package kd.sit.hcsi.common.util;

import java.math.BigDecimal;

/**
 * <p>格式转换工具类</p>
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * <p>数字为BigDecimal类型时，将0.00,0.0等转换为BigDecimal.ZERO。</p>
     */
    public static Object convertBigDecimalZero(Object value) {
        // compareTo ignores scale, so 0.00 and 0.0 both match here, where equals would not.
        if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
            value = BigDecimal.ZERO;
        }
        return value;
    }
}
