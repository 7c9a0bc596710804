// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The header of a sheet: its columns in order. */
public class HeadCellBar {

    private final List<HeadCellInfo> contentHeadCellInfoList = new ArrayList<>();

    public void addHeadCellInfos(HeadCellInfo... headCellInfos) {
        if (headCellInfos != null) {
            contentHeadCellInfoList.addAll(Arrays.asList(headCellInfos));
        }
    }

    /** The columns, in order. */
    public List<HeadCellInfo> getContentHeadCellInfoList() {
        return contentHeadCellInfoList;
    }
}
