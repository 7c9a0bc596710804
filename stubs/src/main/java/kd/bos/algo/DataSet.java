// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An in-memory list of {@link Row}s with named columns, read like a cursor ({@link #hasNext()}/{@link #next()},
 * or a for-each loop over what is left). {@link #groupBy} works on the rows not yet read and leaves this set as
 * it is.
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

    /** Number of rows not yet read. */
    public int count() {
        checkOpen();
        return rows.size() - cursor;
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

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(columns.names) + " rows=" + rows.size() + " read=" + cursor;
    }
}
