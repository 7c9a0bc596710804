/*
 * Serializable detail row of a base file: it names an insurance item and an insurance property by
 * Long id, carries the value as a string and attaches an attribute map. FileSinSurBaseVo holds a
 * list of these in its sinSurBases field.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>五险一金基数档案明细辅助类</p>
 */
public class SinSurBaseVo implements Serializable {
    private static final long serialVersionUID = 2572854003465155719L;

    /**
     * 必填。社保公积金险种（Long）
     */
    private Long insuranceItemId;

    /**
     * 必填。社保公积金险种属性（Long）
     */
    private Long insurancePropId;

    /**
     * 必填。属性值
     */
    private String numValue;

    /**
     * 属性描述。必填，属性名称供界面显示，属性类型供引擎匹配转换的。
     * 如：{"name","张三","sex","男","height","170.0","createDate","2019-07-29"}
     */
    private Map<String, Object> attribute;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public void setInsurancePropId(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public String getNumValue() {
        return numValue;
    }

    /**
     * numValue is held as text, so any numeric parsing is left to callers; no format check happens
     * here.
     */
    public void setNumValue(String numValue) {
        this.numValue = numValue;
    }

    public Map<String, Object> getAttribute() {
        return attribute;
    }

    public void setAttribute(Map<String, Object> attribute) {
        this.attribute = attribute;
    }
}
