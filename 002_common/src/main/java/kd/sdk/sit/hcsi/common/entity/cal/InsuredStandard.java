/*
 * Serializable column description of an insured item. The constructor sets its id, name and data
 * type id; length and scale default to 0 and the type code defaults to "1".
 */
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;

/**
 * 参保标准中的参保项目：明细清单、导出和申报人员列表的一列
 */
public class InsuredStandard implements Serializable {

    private static final long serialVersionUID = 4398235713205913264L;

    /**
     * Id of the insured item this column shows. An InsuredSumItem lists ids of this kind as the
     * items it adds up.
     */
    private Long insuredItemId;

    private String insuredItemName;

    /**
     * Data type reference. Only the three-argument constructor and setters set it, so the no-arg
     * constructor leaves it null.
     */
    private Long dataTypeId;

    /** 未设置时为 0（调用方按 int 取值） */
    private Integer dataLength = 0;

    /**
     * Number of decimal places, which stays 0 until set, like dataLength.
     */
    private Integer scale = 0;

    /** 项目类型：1 参保项目，2 合计项目 */
    private String type = "1";

    /**
     * Leaves id, name and data type null, while type stays "1" and length and scale stay 0.
     */
    public InsuredStandard() {
    }

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId) {
        this.insuredItemId = insuredItemId;
        this.insuredItemName = insuredItemName;
        this.dataTypeId = dataTypeId;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public void setInsuredItemName(String insuredItemName) {
        this.insuredItemName = insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Integer getDataLength() {
        return dataLength;
    }

    public void setDataLength(Integer dataLength) {
        this.dataLength = dataLength;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
