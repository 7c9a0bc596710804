// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

/** The grid of an entry on a bill/base form. State and selection live in AbstractGrid. */
public class EntryGrid extends AbstractGrid {

    /**
     * The client asks a paged grid for a page (1-based) of {@code limit} rows; a grid that loads its pages itself
     * answers true. The plain grid pages the rows it holds: false.
     */
    protected boolean onFetchPageData(int current, int limit) {
        return false;
    }

    /** The user goes to a page of the grid (the client's paging request). */
    public void fetchPage(int current) {
        if (onFetchPageData(current, getPageRow())) {
            getEntryState().setCurrentPageIndex(current);
        }
    }
}
