// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Common part of list pages. The listed entity comes from the show parameter; the selection and the focused row
 * are set by the host when the user selects rows; loading rows goes through the host (issue 5).
 */
public abstract class AbstractListView extends FormView implements IListView {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    @Override
    public String getBillFormId() {
        if (getFormShowParameter() instanceof ListShowParameter) {
            return ((ListShowParameter) getFormShowParameter()).getBillFormId();
        }
        return null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Set by the host when the user selects rows. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    /** Set by the host when the user clicks a row. */
    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }
}
