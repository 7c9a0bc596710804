// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.impt;

import java.util.Map;

/** Receives the rows of a sheet read by {@link ExcelReader}, one call per row, in order. */
public abstract class SheetHandler {

    /** One row of a sheet: its 0-based row number and the non-empty cells' text by 0-based column. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }

    public abstract void handleRow(ParsedRow row);
}
