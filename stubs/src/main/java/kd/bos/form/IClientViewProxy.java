// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

/**
 * The client side of a view as the server sees it: the state the client reported for its grids and the actions
 * queued for the client. Implemented by the view side; got through IFormView.getService.
 */
public interface IClientViewProxy {

    /** The reported state (selected rows, focus row, paging) of the grid of this entry. */
    AbstractGrid.GridState getEntryState(String entryKey);

    /** Queues an action for the client, e.g. ("download", url). */
    void addAction(String actionName, Object param);
}
