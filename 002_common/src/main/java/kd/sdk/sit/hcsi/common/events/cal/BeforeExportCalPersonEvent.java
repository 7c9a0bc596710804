/*
 * Carries the export's column keys and a per-column visibility map to an extension. The
 * constructor stores both references as given, so changes made to them in place are seen by the
 * caller.
 */
package kd.sdk.sit.hcsi.common.events.cal;

import java.util.List;
import java.util.Map;

/**
 * 导出算薪人员前：导出的列及其在列表上的可见性，扩展可重排 columnFieldKeyList
 */
public class BeforeExportCalPersonEvent {

    /**
     * Only the reference is final; the list itself stays mutable and can be reordered in place.
     */
    private final List<String> columnFieldKeyList;

    private final Map<String, Boolean> userListColumnsVisibleMap;

    public BeforeExportCalPersonEvent(List<String> columnFieldKeyList, Map<String, Boolean> userListColumnsVisibleMap) {
        this.columnFieldKeyList = columnFieldKeyList;
        this.userListColumnsVisibleMap = userListColumnsVisibleMap;
    }

    public List<String> getColumnFieldKeyList() {
        return columnFieldKeyList;
    }

    public Map<String, Boolean> getUserListColumnsVisibleMap() {
        return userListColumnsVisibleMap;
    }
}
