// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.container.Container;

/**
 * A grid bound to an entry of the model. Keeps its client state (selected rows, focus row, page index, page size)
 * in a {@link GridState}: the host updates it as the user selects rows; selectRows changes it as the platform would.
 */
public class AbstractGrid extends Container {

    /** What the client reports about a grid: selection, focus and paging. Rows are 0-based. */
    public static class GridState implements Serializable {

        private static final long serialVersionUID = 1L;

        private int[] selectedRows = new int[0];
        private int focusRow = -1;
        private int currentPageIndex = 1;
        private int pageRows = 20;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }
    }

    private String entryKey;
    private boolean splitPage;
    private final GridState entryState = new GridState();

    public String getEntryKey() {
        return entryKey != null ? entryKey : key;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** Selected rows (0-based). */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Selects one row (added to the selection) and focuses it. */
    public void selectRows(int row) {
        selectRows(row, false);
    }

    /**
     * Selects a row and focuses it; clearOthers drops the previous selection first. A negative row clears the
     * selection (with clearOthers) and selects nothing.
     */
    public void selectRows(int row, boolean clearOthers) {
        List<Integer> rows = new ArrayList<Integer>();
        if (!clearOthers) {
            for (int r : entryState.getSelectedRows()) {
                rows.add(r);
            }
        }
        if (row >= 0 && !rows.contains(row)) {
            rows.add(row);
        }
        entryState.setSelectedRows(toArray(rows));
        entryState.setFocusRow(row);
    }

    /** Selects exactly these rows and focuses focusRow. */
    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows == null ? new int[0] : Arrays.copyOf(rows, rows.length));
        entryState.setFocusRow(focusRow);
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    public void setPageRows(int rows) {
        entryState.setPageRows(rows);
    }

    /** Called after the grid and its column controls are built at run time; nothing to prepare here. */
    public void endInit() {
    }

    private static int[] toArray(List<Integer> rows) {
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i);
        }
        return result;
    }
}
