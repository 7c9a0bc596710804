// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

/** Designed metadata of an entry grid: its key and grid options; builds the grid's control metadata and runtime control. */
public class EntryAp {

    private String key;
    private boolean showSelChexkbox;
    private boolean multi;
    private boolean showSeq;
    private boolean showGridConfig;
    private boolean splitPage;
    private final List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowGridConfig(boolean showGridConfig) {
        this.showGridConfig = showGridConfig;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /**
     * The column layouts of the grid, in order: maps with "key", "caption", "type" ("basedata", "decimal" or
     * "text"), "visible" ("" hides it), "lock", and for basedata "baseEntityId".
     */
    public List<Map<String, Object>> getColumns() {
        return columns;
    }

    /** The grid's control metadata sent to the view (with its "columns"). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<String, Object>();
        control.put("id", key);
        control.put("key", key);
        control.put("type", "entrygrid");
        control.put("columns", new ArrayList<Map<String, Object>>(columns));
        return control;
    }

    /** The runtime grid control (a container whose items are the column controls). */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        grid.setEntryKey(key);
        grid.setSplitPage(splitPage);
        for (Map<String, Object> column : columns) {
            Object type = column.get("type");
            FieldEdit field = "basedata".equals(type) ? new BasedataEdit() : "decimal".equals(type) ? new AmountEdit()
                    : new FieldEdit();
            String columnKey = (String) column.get("key");
            field.setKey(columnKey);
            field.setFieldKey(columnKey);
            field.setEntryKey(key);
            grid.getItems().add(field);
        }
        return grid;
    }
}
