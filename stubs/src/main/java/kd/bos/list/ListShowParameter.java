// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

/**
 * Parameter to open a list (or an F7 selection list) of a bill/base entity: the entity (bill form id), the list
 * filter, lookup (selection) mode, multi-select and the rows pre-selected.
 */
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private Object pkId;
    private List<Object> selectedRows = new ArrayList<Object>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** Primary keys of the rows selected when the list opens. */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] pkIds) {
        selectedRows = new ArrayList<Object>();
        if (pkIds != null) {
            selectedRows.addAll(Arrays.asList(pkIds));
        }
    }

    public void setSelectedRow(Object pkId) {
        selectedRows = new ArrayList<Object>();
        if (pkId != null) {
            selectedRows.add(pkId);
        }
    }
}
