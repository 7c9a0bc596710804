// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** A click on a list row: the row clicked, the rows selected; a listener may cancel the default handling. */
public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final ListSelectedRow currentListSelectedRow;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection,
            ListSelectedRow currentListSelectedRow) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection == null ? new ListSelectedRowCollection()
                : listSelectedRowCollection;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
