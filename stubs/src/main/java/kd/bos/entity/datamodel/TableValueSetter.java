// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Values for a batch of new entry rows (see IDataModel#batchCreateNewEntryRow): an ordered list of
 * field keys and, per row, the values in that field order. Rows can be given whole with
 * {@link #addRow} or cell by cell with {@link #set}.
 */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter() {
    }

    public TableValueSetter(String... fields) {
        if (fields != null) {
            for (String field : fields) {
                addField(field);
            }
        }
    }

    /** Adds a field at the end of the field order (ignored if present). */
    public void addField(String field) {
        if (!fields.contains(field)) {
            fields.add(field);
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, Arrays.copyOf(rows.get(i), fields.size()));
            }
        }
    }

    /** Adds a row whose values follow the field order; missing trailing values stay null. */
    public void addRow(Object... values) {
        Object[] row = new Object[fields.size()];
        if (values != null) {
            System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        }
        rows.add(row);
    }

    /** Sets one cell, adding the field and the rows up to {@code rowIndex} as needed. */
    public void set(String field, Object value, int rowIndex) {
        addField(field);
        while (rows.size() <= rowIndex) {
            rows.add(new Object[fields.size()]);
        }
        rows.get(rowIndex)[fields.indexOf(field)] = value;
    }

    public List<String> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int rowIndex) {
        int i = fields.indexOf(field);
        return i < 0 ? null : rows.get(rowIndex)[i];
    }
}
