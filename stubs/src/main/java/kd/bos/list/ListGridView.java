// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import kd.bos.form.container.Container;

/** The grid of a list; its items are the list columns. */
public class ListGridView extends Container {

    private boolean paginationHide;

    public void setPaginationHide(boolean paginationHide) {
        this.paginationHide = paginationHide;
    }
}
