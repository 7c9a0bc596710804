/*
 * Fixed bundle for a page extension: a table value setter, the row's data map and the row index.
 * The constructor sets all three, though the setter and the map themselves stay mutable.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 个人参保页面自定义属性赋值事件：扩展把 data 中的属性写入 tableValueSetter 的第 index 行
 */
public class SinSurFileBaseAddPageAttributeEvent {

    private final TableValueSetter tableValueSetter;

    private final Map<String, Object> data;

    /**
     * Row position as given by the caller; nothing here checks it against the setter's rows.
     */
    private final int index;

    public SinSurFileBaseAddPageAttributeEvent(TableValueSetter tableValueSetter, Map<String, Object> data, int index) {
        this.tableValueSetter = tableValueSetter;
        this.data = data;
        this.index = index;
    }

    public TableValueSetter getTableValueSetter() {
        return tableValueSetter;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }
}
