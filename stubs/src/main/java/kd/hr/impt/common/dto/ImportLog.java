// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The error log of an HR import: one entry per failed bill (sheet, row range, message). */
public class ImportLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One logged row error. */
    public static class RowLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String sheetName;
        private final int startIndex;
        private final int endIndex;
        private final String message;

        public RowLog(String sheetName, int startIndex, int endIndex, String message) {
            this.sheetName = sheetName;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.message = message;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return sheetName + "[" + startIndex + "-" + endIndex + "]: " + message;
        }
    }

    private final List<RowLog> rowLogs = new ArrayList<>();

    /** Records an error for the bill at rows {@code startIndex..endIndex} of {@code sheetName}. */
    public synchronized void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(sheetName, startIndex, endIndex, message));
    }

    public synchronized List<RowLog> getRowLogs() {
        return Collections.unmodifiableList(new ArrayList<>(rowLogs));
    }
}
