// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;

/**
 * Editor of a basedata field: the F7 picker. Keeps the fixed filters of the picker and the listeners the host fires
 * before opening the picker (BeforeF7SelectListener) and before showing the picked record (view-detail consumers).
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<BeforeF7SelectListener>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> beforeF7ViewDetailListeners =
            new ArrayList<Consumer<BeforeF7ViewDetailEvent>>();
    private List<QFilter> qFilters = new ArrayList<QFilter>();

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    /**
     * Primary key of the record picked in this field: in entry row rowIndex when the field is an entry column,
     * else in the head. Null when nothing is picked.
     */
    protected Object getPkId(int rowIndex) {
        IDataModel model = getModel();
        Object value = getEntryKey() != null && rowIndex >= 0 ? model.getValue(getFieldKey(), rowIndex)
                : model.getValue(getFieldKey());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /** Replaces the picker's fixed filters by this one. */
    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<QFilter>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
