/*
 * Reorders the event's export column list in place. Columns follow the iteration order of the
 * user's column visibility map, and only columns marked visible are kept from that pass. Keys the
 * map does not mention are appended afterwards in their original order. The sequence column "fseq"
 * is always dropped.
 */
package kd.sit.hcsi.business.cal.extservice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.sit.hcsi.business.cal.IBeforeExportCalPersonExtService;
import kd.sdk.sit.hcsi.common.events.cal.BeforeExportCalPersonEvent;

/**
 * <p>
 * 导出算薪人员前按列表列顺序及可见性整理导出列
 *
 * </p>
 */
public class BeforeExportCalPersonExtService implements IBeforeExportCalPersonExtService {

    /**
     * Example: keys [fseq,a,b,c] with the map iterating b:true then a:false become [b,c]. The key
     * a is consumed by the map pass but is hidden, so it is not re-added.
     */
    @Override
    public void sortColumnsBeforeExport(BeforeExportCalPersonEvent event) {
        // 导出的列的可见信息
        Map<String, Boolean> userListColumnsVisibleMap = event.getUserListColumnsVisibleMap();
        // 导出的列数据
        List<String> columnFieldKeys = event.getColumnFieldKeyList();
        // 导出列数据，添加顺序和已排序的顺序不一致
        Set<String> tmpColumnFieldKeys = new LinkedHashSet(columnFieldKeys);
        // 清空重新添加
        columnFieldKeys.clear();
        // 去掉序号
        tmpColumnFieldKeys.remove("fseq");
        // 循环排序顺序
        for (Map.Entry<String, Boolean> entry : userListColumnsVisibleMap.entrySet()) {
            // 列存在
            if (tmpColumnFieldKeys.remove(entry.getKey())){

                // 列可见
                if (Boolean.TRUE.equals(entry.getValue())){
                    columnFieldKeys.add(entry.getKey());
                }
            }
        }
        // 放入剩余没有处理的字段
        columnFieldKeys.addAll(tmpColumnFieldKeys);

    }
}
