// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from an import file: its data and the sheet rows it spans (start and end index). */
public class ImportBillData {

    private JSONObject data;
    private int startIndex;
    private int endIndex;

    public ImportBillData() {
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
