/*
 * Holds one imported spreadsheet row while it is checked: its position, the raw cell texts and the
 * outcome of the check.
 */
package kd.sit.hcsi.business.file.thread;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 个人参保导入，多线程校验
 */
public class SinSurFileBaseImportRowEntity {

    private int rowIndex;
    /**
     * Cell text keyed by an Integer, as handed in by the caller.
     */
    private Map<Integer, String> dataRow;
    /**
     * Starts as true, so a row counts as passing until some check calls setValidateResult(false).
     */
    private boolean validateResult = true;
    /**
     * Stays null until setSinSurFile is called.
     */
    private DynamicObject sinSurFile;

    public SinSurFileBaseImportRowEntity(int rowIndex, Map<Integer, String> dataRow) {
        this.rowIndex = rowIndex;
        this.dataRow = dataRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Map<Integer, String> getDataRow() {
        return dataRow;
    }

    public void setDataRow(Map<Integer, String> dataRow) {
        this.dataRow = dataRow;
    }

    public DynamicObject getSinSurFile() {
        return sinSurFile;
    }

    public void setSinSurFile(DynamicObject sinSurFile) {
        this.sinSurFile = sinSurFile;
    }

    public boolean isValidateResult() {
        return validateResult;
    }

    public void setValidateResult(boolean validateResult) {
        this.validateResult = validateResult;
    }
}
