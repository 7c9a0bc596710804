// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of rows of a multi-thread task: the data key it belongs to (e.g. a task id, matching
 * a sheet's data key), the index of its first row among all rows of that key, and the rows.
 */
public class DataBatch<T> {

    private final String dataKey;
    private final int startIndex;
    private List<T> dataList = new ArrayList<>();

    public DataBatch(String dataKey, int startIndex) {
        this.dataKey = dataKey;
        this.startIndex = startIndex;
    }

    public String getDataKey() {
        return dataKey;
    }

    /** The index (0-based) of the batch's first row among the rows of its key. */
    public int getStartIndex() {
        return startIndex;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList == null ? new ArrayList<T>() : dataList;
    }
}
