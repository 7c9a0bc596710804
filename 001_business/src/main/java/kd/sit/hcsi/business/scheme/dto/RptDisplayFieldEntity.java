/*
 * Plain serializable bean whose setters store each argument as passed, null included. Nothing
 * links the three values, so callers keep them consistent.
 */
package kd.sit.hcsi.business.scheme.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @description 自定义报表字段：字段值、字段树节点文本和字段名称
 */
public class RptDisplayFieldEntity implements Serializable {

    /**
     * Keeps the serialized form stable for instances that are cached or sent between services.
     */
    private static final long serialVersionUID = -3914675052186453398L;

    private String fieldValue;

    private String fieldTreeNodeText;

    /**
     * Unlike the two String fields, this holds one text per language.
     */
    private LocaleString fieldName;

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldTreeNodeText() {
        return fieldTreeNodeText;
    }

    public void setFieldTreeNodeText(String fieldTreeNodeText) {
        this.fieldTreeNodeText = fieldTreeNodeText;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }
}
