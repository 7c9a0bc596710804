// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** A list page: the entity (bill form) it lists, the selected and focused rows, refresh. */
public interface IListView extends IFormView {

    /** Number of the entity the list shows. */
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** Primary key of the row that has the focus, or null. */
    Object getFocusRowPkId();

    /** The focused (current) row. */
    ListSelectedRow getCurrentSelectedRowInfo();

    /** Reloads the rows. */
    void refresh();
}
