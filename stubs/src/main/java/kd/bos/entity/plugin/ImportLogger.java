// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The log of an import run: messages per source row (row index -&gt; messages), the row ranges imported
 * successfully (each {first, last} row index, to be taken out of the error file), the rows marked failed and
 * the number of rows handled.
 */
public class ImportLogger {

    private Map<Integer, List<ImportLog>> logCache = new TreeMap<Integer, List<ImportLog>>();
    private List<int[]> delRows = new ArrayList<int[]>();
    private final Set<Integer> failedRows = new LinkedHashSet<Integer>();
    private int totalRow;
    private int lastRow = -1;

    /** Messages per row index (the live map). */
    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    /** Adds a message to a row; call {@link #fail()} on the result to mark the row failed. */
    public ImportLogger log(int rowIndex, String message) {
        List<ImportLog> logs = logCache.get(rowIndex);
        if (logs == null) {
            logs = new ArrayList<ImportLog>();
            logCache.put(rowIndex, logs);
        }
        logs.add(new ImportLog(message));
        lastRow = rowIndex;
        return this;
    }

    /** Marks the row of the last {@link #log} as failed. */
    public ImportLogger fail() {
        if (lastRow >= 0) {
            failedRows.add(lastRow);
        }
        return this;
    }

    /** Row indexes marked failed, in the order they were marked. */
    public Set<Integer> getFailedRows() {
        return failedRows;
    }

    /** Row ranges {first, last} imported successfully (the live list). */
    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    /** Counts rows handled by a batch. */
    public void signTotalRow(int rows) {
        totalRow += rows;
    }

    public int getTotalRow() {
        return totalRow;
    }

    /** One message about a row. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
