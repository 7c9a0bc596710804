// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An export file being built: file name and sheets. {@link #ready()} creates the workbook with
 * one sheet per SheetInfo and its header row (row 0); data rows follow from row 1.
 */
public class WorkbookInfo {

    private String fileName;
    private List<SheetInfo> sheetInfoList = new ArrayList<>();
    private Workbook workbook;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The file name with the ".xlsx" extension. */
    public String fullName() {
        String name = fileName == null ? "export" : fileName;
        return name.toLowerCase().endsWith(".xlsx") ? name : name + ".xlsx";
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList == null ? new ArrayList<SheetInfo>() : sheetInfoList;
    }

    /** The workbook, null until {@link #ready()}. */
    public Workbook getWorkbook() {
        return workbook;
    }

    /** The sheet whose data key is the given one, or null. */
    public SheetInfo getSheetInfo(String dataKey) {
        for (SheetInfo sheetInfo : sheetInfoList) {
            if (dataKey != null && dataKey.equals(sheetInfo.getDataKey())) {
                return sheetInfo;
            }
        }
        return null;
    }

    /** Creates the workbook, its sheets (names made safe and unique) and their header rows. */
    public void ready() {
        workbook = new XSSFWorkbook();
        CellStyle headStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
        int index = 0;
        for (SheetInfo sheetInfo : sheetInfoList) {
            index++;
            String base = WorkbookUtil.createSafeSheetName(
                    sheetInfo.getName() == null || sheetInfo.getName().isEmpty() ? "Sheet" + index : sheetInfo.getName());
            String name = base;
            int suffix = 1;
            while (workbook.getSheet(name) != null) {
                String tail = "(" + (++suffix) + ")";
                name = (base.length() + tail.length() > 31 ? base.substring(0, 31 - tail.length()) : base) + tail;
            }
            Sheet sheet = workbook.createSheet(name);
            sheetInfo.setSheet(sheet);
            Row head = sheet.createRow(0);
            if (sheetInfo.getHeadCellBar() != null) {
                int column = 0;
                for (HeadCellInfo info : sheetInfo.getHeadCellBar().getContentHeadCellInfoList()) {
                    Cell cell = head.createCell(column++);
                    cell.setCellValue(info.getDefaultDesc() == null ? "" : info.getDefaultDesc());
                    cell.setCellStyle(headStyle);
                }
            }
        }
    }
}
