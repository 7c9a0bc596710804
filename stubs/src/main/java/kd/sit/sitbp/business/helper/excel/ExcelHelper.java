// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/** Writing export rows into workbooks and storing workbooks as downloadable temp files. */
public final class ExcelHelper {

    /** How long (ms) a stored file stays downloadable. */
    private static final int TIMEOUT = 2 * 60 * 60 * 1000;

    private static final Map<Workbook, Map<String, CellStyle>> STYLES = new WeakHashMap<>();

    private ExcelHelper() {
    }

    /**
     * Writes the batch's rows into the sheet whose data key is the batch's (readying the workbook
     * first if needed): row i goes to sheet row 1 + startIndex + i, each column's value read from
     * the row by the column's value prop and written by its data type. A value that cannot be
     * written is left blank and reported in the export result.
     *
     * @return the workbook written to
     * @throws IllegalArgumentException when no sheet has the batch's data key
     */
    public static Workbook writeData(WorkbookInfo workbookInfo, DataBatch<Map<String, Object>> dataBatch,
            ExportResult exportResult) {
        synchronized (workbookInfo) {
            if (workbookInfo.getWorkbook() == null) {
                workbookInfo.ready();
            }
            SheetInfo sheetInfo = workbookInfo.getSheetInfo(dataBatch.getDataKey());
            if (sheetInfo == null) {
                throw new IllegalArgumentException("no sheet for data key " + dataBatch.getDataKey());
            }
            Sheet sheet = sheetInfo.getSheet();
            Workbook workbook = workbookInfo.getWorkbook();
            List<HeadCellInfo> columns = sheetInfo.getHeadCellBar() == null ? java.util.Collections.<HeadCellInfo>emptyList()
                    : sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
            List<Map<String, Object>> rows = dataBatch.getDataList();
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> data = rows.get(i);
                int rowIndex = 1 + dataBatch.getStartIndex() + i;
                Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
                for (int c = 0; c < columns.size(); c++) {
                    HeadCellInfo column = columns.get(c);
                    Object value = data == null ? null : data.get(column.getValueProp());
                    Cell cell = row.createCell(c);
                    try {
                        writeCell(workbook, cell, column, value);
                    } catch (RuntimeException e) {
                        cell.setBlank();
                        if (exportResult != null) {
                            exportResult.addMessage("row " + (rowIndex) + ", " + column.getDefaultDesc() + ": " + e.getMessage());
                        }
                    }
                }
            }
            return workbook;
        }
    }

    private static void writeCell(Workbook workbook, Cell cell, HeadCellInfo column, Object value) {
        if (value == null) {
            cell.setBlank();
            return;
        }
        DataTypeEnum type = parseType(column.getDataType());
        String format = column.getBaseFormat();
        if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(style(workbook, format == null || format.isEmpty() ? "yyyy-MM-dd" : format));
            return;
        }
        if ((type == DataTypeEnum.BIGDECIMAL || type == DataTypeEnum.INTEGER) && isNumeric(value)) {
            BigDecimal number = new BigDecimal(value.toString().trim());
            if (column.getScale() != null) {
                number = number.setScale(column.getScale(), BigDecimal.ROUND_HALF_UP);
            }
            cell.setCellValue(number.doubleValue());
            String numberFormat = column.getScale() != null && column.getScale() > 0
                    ? "0." + repeat('0', column.getScale()) : (format == null || format.isEmpty() ? "0" : format);
            cell.setCellStyle(style(workbook, numberFormat));
            return;
        }
        cell.setCellValue(value.toString());
        if ("@".equals(format)) {
            cell.setCellStyle(style(workbook, "@"));
        }
    }

    private static DataTypeEnum parseType(String name) {
        if (name == null) {
            return DataTypeEnum.STRING;
        }
        try {
            return DataTypeEnum.valueOf(name);
        } catch (IllegalArgumentException e) {
            return DataTypeEnum.STRING;
        }
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** One style per workbook and format (a workbook holds a limited number of styles). */
    private static CellStyle style(Workbook workbook, String format) {
        synchronized (STYLES) {
            Map<String, CellStyle> styles = STYLES.get(workbook);
            if (styles == null) {
                styles = new HashMap<>();
                STYLES.put(workbook, styles);
            }
            CellStyle style = styles.get(format);
            if (style == null) {
                style = workbook.createCellStyle();
                style.setDataFormat(workbook.createDataFormat().getFormat(format));
                styles.put(format, style);
            }
            return style;
        }
    }

    /** Stores the workbook as a temp file of that name and gives its download url. */
    public static String storeFile(Workbook workbook, String fileName) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(toBytes(workbook)), TIMEOUT);
    }

    /** Stores the workbooks, one xlsx entry per map key, as one zip temp file and gives its url. */
    public static String writeZipFile(Map<String, Workbook> workbooks, String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, Workbook> entry : workbooks.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(toBytes(entry.getValue()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write zip " + fileName, e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
    }

    private static byte[] toBytes(Workbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write workbook", e);
        }
        return out.toByteArray();
    }
}
