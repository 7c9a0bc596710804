/*
 * Carries the state of one adjust-data view: the search text, the task id, the ordered person ids
 * and dynamic field attributes, and a table of cached values keyed by person id and dynamic column
 * id. updateInstance turns a null or partly filled instance into one whose collections are all
 * non-null, so callers can add to them without null checks. The getters return the stored
 * collections themselves, so adding to what they return changes the instance.
 */
package kd.sit.hcsi.business.caladjust.dto;

import com.google.common.collect.HashBasedTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * @Description 调整数据对象
 *
 */
public class AdjustDataDTO implements Serializable {
    /**
     * A fixed version id lets Java serialization read saved instances back as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 搜索关键字
     */
    private String searchText;

    /**
     * 申报工单ID
     */
    private Long calTaskId;

    /**
     * 计算人id有序集合
     */
    private LinkedHashSet<Object> calPersonIdLinkedSet;

    /**
     *  需要展示的单据标题辅助属性值
     */
    private LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap;


    /**
     * 缓存详细数据值
     * <p>
     *     计算人id->动态列id->缓存值
     * </p>
     */
    private HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable;

    /**
     * 补全调整数据对象中为空的属性
     * @param adjustDataDTO 现有的调整数据
     * @return 补充好数据后的调整数据
     */
    public static AdjustDataDTO updateInstance(AdjustDataDTO adjustDataDTO){
        // A null argument yields a new instance. Otherwise the same object is changed in place and
        // returned, collections already set are kept, and repeat calls change nothing.
        if(adjustDataDTO == null){
            adjustDataDTO = new AdjustDataDTO();
        }
        if(adjustDataDTO.getCalPersonIdLinkedSet() == null){
            adjustDataDTO.setCalPersonIdLinkedSet(new LinkedHashSet<>(16));
        }
        if(adjustDataDTO.getDynamicFieldIdAndAttrMap() == null){
            adjustDataDTO.setDynamicFieldIdAndAttrMap(new LinkedHashMap<>(16));
            for(Map.Entry<String, Map<String, Object>> mapEntry : adjustDataDTO.getDynamicFieldIdAndAttrMap().entrySet()){
                if(mapEntry.getValue() == null){
                    mapEntry.setValue(new HashMap<>(16));
                }
            }
        }
        if(adjustDataDTO.getCalPersonIdAndDetailInfoBasedTable() == null){
            // The two 16s are sizing hints for expected rows and columns per row, not limits.
            adjustDataDTO.setCalPersonIdAndDetailInfoBasedTable(HashBasedTable.create(16,16));
        }
        return adjustDataDTO;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public LinkedHashSet<Object> getCalPersonIdLinkedSet() {
        return calPersonIdLinkedSet;
    }

    public void setCalPersonIdLinkedSet(LinkedHashSet<Object> calPersonIdLinkedSet) {
        this.calPersonIdLinkedSet = calPersonIdLinkedSet;
    }

    public LinkedHashMap<String, Map<String, Object>> getDynamicFieldIdAndAttrMap() {
        return dynamicFieldIdAndAttrMap;
    }

    public void setDynamicFieldIdAndAttrMap(LinkedHashMap<String, Map<String, Object>> dynamicFieldIdAndAttrMap) {
        this.dynamicFieldIdAndAttrMap = dynamicFieldIdAndAttrMap;
    }

    /**
     * Returns the live table; values put into it become part of the serialized state, so they must
     * be serializable for the object to serialize.
     */
    public HashBasedTable<Object, String, Object> getCalPersonIdAndDetailInfoBasedTable() {
        return calPersonIdAndDetailInfoBasedTable;
    }

    public void setCalPersonIdAndDetailInfoBasedTable(
            HashBasedTable<Object, String, Object> calPersonIdAndDetailInfoBasedTable) {
        this.calPersonIdAndDetailInfoBasedTable = calPersonIdAndDetailInfoBasedTable;
    }
}
