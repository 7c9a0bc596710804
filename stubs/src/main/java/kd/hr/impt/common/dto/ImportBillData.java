// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * One bill read from an HR import file: the sheet and rows it came from and its data as JSON,
 * keyed by entity number (e.g. {"hcsi_calperson": {"filenumberdb": "...", ...}}).
 */
public class ImportBillData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private int startIndex;
    private int endIndex;
    private JSONObject data;

    public ImportBillData() {
    }

    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** First file row of the bill. */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /** Last file row of the bill. */
    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
