// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * An in-memory list of {@link Row}s with named columns, read like a cursor ({@link #hasNext()}/{@link #next()},
 * or a for-each loop over what is left). {@link #copy()}, {@link #orderBy} and {@link #groupBy} work on the rows
 * not yet read and leave this set as it is.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Row.Columns columns;
    private final List<Row> rows;
    private int cursor;
    private boolean closed;

    /** A data set of these columns; each array of {@code rows} holds one value per column, in column order. */
    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.columns = new Row.Columns(fieldNames);
        this.rows = new ArrayList<Row>(rows.size());
        for (Object[] values : rows) {
            this.rows.add(new Row(columns, values));
        }
    }

    private DataSet(Row.Columns columns, List<Row> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public String[] getFieldNames() {
        return columns.names.clone();
    }

    public boolean hasNext() {
        checkOpen();
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    /** An iterator over the rows not yet read; reading through it moves this set's cursor. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Number of rows not yet read. */
    public int count() {
        checkOpen();
        return rows.size() - cursor;
    }

    /** A new data set holding the rows not yet read. */
    public DataSet copy() {
        return new DataSet(columns, new ArrayList<Row>(remaining()));
    }

    /**
     * The rows not yet read, sorted by the given columns; each is "name", "name asc" or "name desc". Nulls come
     * first in ascending order.
     */
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<Row>(remaining());
        Comparator<Row> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            final String name = parts[0];
            final boolean desc = parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT));
            final int idx = indexOf(name);
            Comparator<Row> c = new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int r = compareValues(a.get(idx), b.get(idx));
                    return desc ? -r : r;
                }
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            Collections.sort(sorted, cmp);
        }
        return new DataSet(columns, sorted);
    }

    /** Groups the rows not yet read by the given columns; add aggregates and call {@link GroupbyDataSet#finish()}. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        int[] idx = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            idx[i] = indexOf(groupFields[i]);
        }
        return new GroupbyDataSet(this, groupFields, idx);
    }

    @Override
    public void close() {
        closed = true;
    }

    List<Row> remaining() {
        checkOpen();
        return rows.subList(cursor, rows.size());
    }

    int indexOf(String name) {
        int i = columns.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + Arrays.toString(columns.names));
        }
        return i;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("data set is closed");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(columns.names) + " rows=" + rows.size() + " read=" + cursor;
    }
}
