/*
 * Describes how a field is typed: its data type (TEXT by default), whether it is a combo field,
 * and a map from combo keys to display names. The map always exists, and the setter merges entries
 * into it rather than replacing it.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.sit.sitbp.common.enums.SitDataTypeEnum;

/**
 * 字段类型属性
 *
 */
public class FieldTypeProp implements Serializable {

    private static final long serialVersionUID = -2726328541539170266L;

    private SitDataTypeEnum sitDataTypeEnum = SitDataTypeEnum.TEXT;

    private boolean comboProp = false;

    /**
     * Created eagerly and never replaced, so getComboKeyAndDisplayNameMap never returns null and
     * returns the live map.
     */
    private Map<String, String> comboKeyAndDisplayNameMap = new HashMap<>(16);

    public FieldTypeProp() {

    }

    public FieldTypeProp(SitDataTypeEnum sitDataTypeEnum) {
        this.sitDataTypeEnum = sitDataTypeEnum;
    }

    public SitDataTypeEnum getSitDataTypeEnum() {
        return sitDataTypeEnum;
    }

    public void setSitDataTypeEnum(SitDataTypeEnum sitDataTypeEnum) {
        this.sitDataTypeEnum = sitDataTypeEnum;
    }

    public boolean isComboProp() {
        return comboProp;
    }

    public void setComboProp(boolean comboProp) {
        this.comboProp = comboProp;
    }

    public Map<String, String> getComboKeyAndDisplayNameMap() {
        return comboKeyAndDisplayNameMap;
    }

    /**
     * Merges into the existing map and ignores null. For example, existing {a=A} merged with {a=X,
     * b=B} gives {a=X, b=B}; keys that are not passed are kept.
     */
    public void setComboKeyAndDisplayNameMap(Map<String, String> comboKeyAndDisplayNameMap) {
        if (comboKeyAndDisplayNameMap != null) {
            this.comboKeyAndDisplayNameMap.putAll(comboKeyAndDisplayNameMap);
        }
    }
}
