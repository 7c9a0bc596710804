// Stand-in internal helper (not a platform class): the import template read from an uploaded workbook.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.fileservice.LocalFileStore;

/**
 * The stand-in's import template, read from the first sheet of an uploaded workbook (Apache POI): row 1 holds the
 * column keys (a leading "*" marks a required column and is dropped), row 2 the column titles for people, data from
 * row 3 on. Cell values become text the way the import engine hands them to plug-ins: dates as
 * {@code yyyy-MM-dd} (with {@code HH:mm:ss} when the cell has a time), numbers in plain notation, booleans as
 * {@code true}/{@code false}, formulas by their cached value; blank cells are left out.
 */
public class ImportSheet {

    /** Header rows before the data (keys, titles). */
    public static final int HEADER_ROWS = 2;

    private String sheetName;
    private final Map<Integer, String> keys = new LinkedHashMap<Integer, String>();
    private final Map<Integer, String> rawKeys = new LinkedHashMap<Integer, String>();
    private final Map<Integer, String> titles = new LinkedHashMap<Integer, String>();
    private final List<ImportSheetRow> rows = new ArrayList<ImportSheetRow>();

    /** One data row: its 0-based sheet row index and the non-blank cells' text by 0-based column. */
    public static class ImportSheetRow {
        private final int index;
        private final Map<Integer, String> cells;

        public ImportSheetRow(int index, Map<Integer, String> cells) {
            this.index = index;
            this.cells = cells;
        }

        public int getIndex() {
            return index;
        }

        public Map<Integer, String> getCells() {
            return cells;
        }
    }

    /** Reads the workbook of a file-store url. */
    public static ImportSheet read(String url) {
        try (InputStream in = LocalFileStore.open(url)) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the import file " + url, e);
        }
    }

    public static ImportSheet read(InputStream in) throws IOException {
        ImportSheet sheet = new ImportSheet();
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet first = workbook.getSheetAt(0);
            sheet.sheetName = first.getSheetName();
            for (Row row : first) {
                Map<Integer, String> cells = new LinkedHashMap<Integer, String>();
                for (Cell cell : row) {
                    String text = text(cell);
                    if (text != null && !text.trim().isEmpty()) {
                        cells.put(cell.getColumnIndex(), text.trim());
                    }
                }
                if (row.getRowNum() == 0) {
                    for (Map.Entry<Integer, String> e : cells.entrySet()) {
                        String key = e.getValue().startsWith("*") ? e.getValue().substring(1).trim() : e.getValue();
                        sheet.keys.put(e.getKey(), key);
                        sheet.rawKeys.put(e.getKey(), e.getValue());
                    }
                } else if (row.getRowNum() < HEADER_ROWS) {
                    sheet.titles.putAll(cells);
                } else if (!cells.isEmpty()) {
                    sheet.rows.add(new ImportSheetRow(row.getRowNum(), cells));
                }
            }
        }
        return sheet;
    }

    /** The cell's value as the import passes it on. */
    public static String text(Cell cell) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date d = cell.getDateCellValue();
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    boolean timed = c.get(Calendar.HOUR_OF_DAY) != 0 || c.get(Calendar.MINUTE) != 0 || c.get(Calendar.SECOND) != 0;
                    return new SimpleDateFormat(timed ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(d);
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue();
            case BLANK:
            case ERROR:
                return null;
            default:
                return new DataFormatter().formatCellValue(cell);
        }
    }

    public String getSheetName() {
        return sheetName;
    }

    /** Column index -&gt; column key of row 1. */
    public Map<Integer, String> getKeys() {
        return keys;
    }

    /** Column index -&gt; the key cell as written (with its "*"). */
    public Map<Integer, String> getRawKeys() {
        return rawKeys;
    }

    /** Column index -&gt; title of row 2. */
    public Map<Integer, String> getTitles() {
        return titles;
    }

    /** The non-empty data rows, in sheet order. */
    public List<ImportSheetRow> getRows() {
        return rows;
    }
}
