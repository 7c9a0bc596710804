// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.list.column;

/** A list column bound to a field: its key and the (possibly dotted) key of the field it shows. */
public class ColumnDesc extends AbstractColumnDesc {

    private final String fieldKey;

    public ColumnDesc(String key, String fieldKey) {
        super(key);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
