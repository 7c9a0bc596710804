// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of a {@link DataSet}: a value per column. Columns are found by name, ignoring case (the database gives
 * upper-case names to raw SQL columns, the module reads them in lower case), or by index.
 */
public class Row {

    private final Columns columns;
    private final Object[] values;

    /** A row with its own column names. */
    public Row(String[] fieldNames, Object[] values) {
        this(new Columns(fieldNames), values);
    }

    Row(Columns columns, Object[] values) {
        if (values.length != columns.names.length) {
            throw new IllegalArgumentException(values.length + " values for " + columns.names.length + " columns");
        }
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = columns.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(columns.names));
        }
        return values[i];
    }

    public Long getLong(String name) {
        Object v = id(get(name));
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValueExact();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = id(get(name));
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Object id(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns.names[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }

    /** Column names and a case-insensitive index, shared by the rows of a data set. */
    static final class Columns {
        final String[] names;
        private final Map<String, Integer> index = new HashMap<String, Integer>();

        Columns(String[] names) {
            this.names = names.clone();
            for (int i = 0; i < names.length; i++) {
                index.put(names[i], i);
                String lower = names[i].toLowerCase(Locale.ROOT);
                if (!index.containsKey(lower)) {
                    index.put(lower, i);
                }
            }
        }

        int indexOf(String name) {
            if (name == null) {
                return -1;
            }
            Integer i = index.get(name);
            if (i == null) {
                i = index.get(name.toLowerCase(Locale.ROOT));
            }
            return i == null ? -1 : i;
        }
    }
}
