// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

import org.apache.poi.ss.usermodel.Sheet;

/** A sheet of an export: its name, the data key of the rows it takes, and its header. */
public class SheetInfo {

    private String name;
    private String dataKey;
    private HeadCellBar headCellBar;
    private transient Sheet sheet;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }

    public void setHeadCellBar(HeadCellBar headCellBar) {
        this.headCellBar = headCellBar;
    }

    /** The POI sheet, once the workbook is ready. */
    public Sheet getSheet() {
        return sheet;
    }

    void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
