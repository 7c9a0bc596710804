// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** Converts a value to another simple type (numbers, strings, booleans, dates). */
public final class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * The value converted to {@code type}; null stays null. When the value cannot be converted: throws
     * IllegalArgumentException if {@code throwOnError}, else returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean throwOnError) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        try {
            return (T) doConvert(value, type);
        } catch (RuntimeException e) {
            if (throwOnError) {
                throw new IllegalArgumentException("cannot convert " + value + " ("
                        + value.getClass().getName() + ") to " + type.getName(), e);
            }
            return null;
        }
    }

    private static Object doConvert(Object value, Class<?> type) {
        if (type == String.class) {
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
        if (value instanceof DynamicObject && (Number.class.isAssignableFrom(type) || type.isPrimitive())) {
            value = ((DynamicObject) value).getPkValue();
            if (value == null || type.isInstance(value)) {
                return value;
            }
        }
        if (type == Long.class || type == long.class) {
            return toBigDecimal(value).longValueExact();
        }
        if (type == Integer.class || type == int.class) {
            return toBigDecimal(value).intValueExact();
        }
        if (type == Short.class || type == short.class) {
            return toBigDecimal(value).shortValueExact();
        }
        if (type == Byte.class || type == byte.class) {
            return toBigDecimal(value).byteValueExact();
        }
        if (type == Double.class || type == double.class) {
            return toBigDecimal(value).doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return toBigDecimal(value).floatValue();
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(value);
        }
        if (type == BigInteger.class) {
            return toBigDecimal(value).toBigIntegerExact();
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(s);
        }
        if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new IllegalArgumentException("unsupported conversion");
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
