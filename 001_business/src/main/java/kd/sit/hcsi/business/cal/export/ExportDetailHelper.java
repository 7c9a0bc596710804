/*
 * Builds the ordered column list for the calculation-person export and merges dynamic
 * insurance-item columns into the column map. sortColumns puts "fseq" first, then the columns the
 * user's list configuration marks visible, in that map's iteration order, and then every column
 * the configuration does not mention. mergeColumnEntity turns each InsuredStandard into a
 * ColumnEntity through convertDynamicItemToColumnEntity. Both methods change the map passed to
 * them.
 */
package kd.sit.hcsi.business.cal.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * ExportDetailHelper 导出社保核算明细
 **/
public class ExportDetailHelper {

    /**
     * 对于核算名单中的固定字段，根据用户列表配置过滤导出字段
     * 用户列表中设置为不可见的字段不导出，用户列表中不存在的字段追加在末尾导出
     *
     * @param columnEntityGroupByListFieldKey 列表字段key与列表字段对象的映射
     * @param userListColumnsVisibleMap       导出字段对应的类型 map key 导出字段，value 是否需要导出
     * @return 排序后的列表字段对象
     */
    public static List<ColumnEntity> sortColumns(Map<String, ColumnEntity> columnEntityGroupByListFieldKey, Map<String, Boolean> userListColumnsVisibleMap) {
        // 返回集合
        List<ColumnEntity> sortedColumns = new ArrayList<>(userListColumnsVisibleMap.size());
        // fseq is taken out of the map after it is added so that the final addAll cannot add it a
        // second time; the caller's map is consumed by this method.
        ColumnEntity columnEntity = columnEntityGroupByListFieldKey.get("fseq");
        if (columnEntity != null) {
            sortedColumns.add(columnEntity);
            columnEntityGroupByListFieldKey.remove("fseq");
        }
        // 按照 用户列表字段顺序构建集合
        for (Map.Entry<String, Boolean> entry : userListColumnsVisibleMap.entrySet()) {
            String fieldKey = entry.getKey();
            // remove rather than get takes each configured column out of the map, including hidden
            // ones, so hidden columns are dropped and only columns the configuration does not
            // mention are left for the tail. Example: columns {fseq, a, b, c} with visibility {b:
            // true, a: false} give [fseq, b, c].
            columnEntity = columnEntityGroupByListFieldKey.remove(fieldKey);
            // 全局列表字段，校验是否需要导出
            if (columnEntity != null && Boolean.TRUE.equals(entry.getValue())) {
                sortedColumns.add(columnEntity);
            }
        }
        // 添加其余的字段
        sortedColumns.addAll(columnEntityGroupByListFieldKey.values());

        return sortedColumns;
    }


    /**
     * 处理动态列的导出信息
     *
     * @param columnEntityGroupByListFieldKey 列表字段key与列表字段对象的映射
     * @param insuranceItemDtos               动态列信息
     * @return 合并动态列后的映射
     */
    public static Map<String, ColumnEntity> mergeColumnEntity(Map<String, ColumnEntity> columnEntityGroupByListFieldKey, List<InsuredStandard> insuranceItemDtos) {
        // A null item list leaves the map unchanged.
        Optional.ofNullable(insuranceItemDtos).ifPresent(items -> items.stream()
                .map(ExportDetailHelper::convertDynamicItemToColumnEntity)
                .forEach(columnEntity -> {
                    // put overwrites any column already held under the same key, so a dynamic
                    // column replaces a global column that has the same id string.
                    ColumnEntity entity = columnEntityGroupByListFieldKey.put(columnEntity.getListFieldKey(), columnEntity);
                }));
        return columnEntityGroupByListFieldKey;
    }


    /**
     * 动态列信息转 columnEntity
     *
     * @param insuredStandard 动态列信息
     * @return columnEntity
     */
    public static ColumnEntity convertDynamicItemToColumnEntity(InsuredStandard insuredStandard) {
        ColumnEntity columnEntity = new ColumnEntity();
        // 全局列表和动态列表可能存在相同的fieldKey
        columnEntity.setListFieldKey(String.valueOf(insuredStandard.getInsuredItemId()));
        columnEntity.setListFieldName(insuredStandard.getInsuredItemName());
        Long dataTypeId = insuredStandard.getDataTypeId();
        // The data type is looked up from the item's data type id. Dynamic columns always use
        // format "0" and are never combo columns.
        columnEntity.setDataType(SitDataTypeEnum.getEnumById(dataTypeId).getDataType());
        columnEntity.setDisplayFormatString("0");
        columnEntity.setComboListColumn(Boolean.FALSE);
        columnEntity.setScale(insuredStandard.getScale());
        return columnEntity;
    }
}
