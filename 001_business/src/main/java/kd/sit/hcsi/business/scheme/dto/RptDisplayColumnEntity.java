/*
 * Describes one report column on top of the fields inherited from RptDisplayFieldEntity. It adds a
 * caption, width, alignment, a default flag and a secondary header. Columns nest through a list of
 * the same type, so multi-level headers form a tree that hasChild tests. Free-form extra settings
 * sit in a map that addCustomParam creates when it is first needed.
 */
package kd.sit.hcsi.business.scheme.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * @description 自定义报表字段
 */
public class RptDisplayColumnEntity extends RptDisplayFieldEntity {

    private static final long serialVersionUID = 8914236812008945276L;
    private String displayName;
    /**
     * Left at 0 unless set.
     */
    private int columnWidth;
    /**
     * Starts as the string "default" rather than null.
     */
    private String alignment = "default";
    private boolean isDefault;
    private String secondaryHeader;
    private List<RptDisplayColumnEntity> children;
    private Map<String, Object> customParams;
    private String fieldSourceType;

    public String getFieldSourceType() {
        return fieldSourceType;
    }

    public void setFieldSourceType(String fieldSourceType) {
        this.fieldSourceType = fieldSourceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }


    public List<RptDisplayColumnEntity> getChildren() {
        return this.children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }

    /**
     * Returns false for both a null list and an empty list, so callers need not test for null
     * themselves.
     */
    public boolean hasChild(){
        return !CollectionUtils.isEmpty(this.children);
    }

    public String getSecondaryHeader() {
        return secondaryHeader;
    }

    public void setSecondaryHeader(String secondaryHeader) {
        this.secondaryHeader = secondaryHeader;
    }

    @Override
    public String toString() {
        // Children are printed through the list's own toString, so nested columns are printed
        // recursively.
        return ToStringBuilder.reflectionToString(this);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    /**
     * Returns null in three cases: the map is null, the map is empty, or the key is absent.
     */
    public Object getCustomParamValue(String key){
        Map<String, Object> customParams = this.getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            return null;
        }
        return customParams.get(key);
    }

    /**
     * A null or empty map is replaced by a new HashMap before the put. So after
     * setCustomParams(emptyMap) and then addCustomParam("a", 1), the entry lands in the new map,
     * not in the one that was passed in.
     */
    public void addCustomParam(String key, Object value){
        Map<String, Object> customParams = this.getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            this.setCustomParams(new HashMap<>());
        }
        this.getCustomParams().put(key, value);
    }
}
