/*
 * Hands an import extension the template's header rows, each a list of cell maps. They are passed
 * by reference, so appended columns reach the caller.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.util.List;
import java.util.Map;

/**
 * 个人参保导入模板扩展列事件：扩展向 headList 的表头行追加列
 */
public class SinSurFileBaseImportAddExcelColumnEvent {

    private final List<List<Map<String, Object>>> headList;

    public SinSurFileBaseImportAddExcelColumnEvent(List<List<Map<String, Object>>> headList) {
        this.headList = headList;
    }

    public List<List<Map<String, Object>>> getHeadList() {
        return headList;
    }
}
