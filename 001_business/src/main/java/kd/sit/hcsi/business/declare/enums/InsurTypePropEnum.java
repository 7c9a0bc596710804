/*
 * Pairs each single-letter insurance-type property code with the HCSIErrInfoEnum entry that
 * describes it.
 */
package kd.sit.hcsi.business.declare.enums;

import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * 险种属性
 */
public enum InsurTypePropEnum {
    /**
     * 本次人员已参保险种类型
     */
    DCL_INSURED_TYPE("A", HCSIErrInfoEnum.DCL_INSURED_TYPE),
    /**
     * 本次调基修改后的参保类别
     */
    DCL_ADJUST_BASE_INSURE_TYPE("B", HCSIErrInfoEnum.DCL_ADJUST_BASE_INSURE_TYPE),
    /**
     * 本次新增后的参保类别
     */
    DCL_NEW_INSURE_TYPE("C", HCSIErrInfoEnum.DCL_NEW_INSURE_TYPE),
    /**
     * 本次不上报的险种，停缴险种
     */
    DCL_STOPPED_INSURE_TYPE("D", HCSIErrInfoEnum.DCL_STOPPED_INSURE_TYPE);

    /**
     * 编码
     */
    private final String code;
    /**
     * 字典键值
     */
    private final HCSIErrInfoEnum descEnum;

    /**
     * Both values are fixed per constant; there is no lookup by code here, so callers must match
     * getCode() themselves.
     */
    InsurTypePropEnum(String code, HCSIErrInfoEnum descEnum) {
        this.code = code;
        this.descEnum = descEnum;
    }

    public String getCode() {
        return code;
    }

    public HCSIErrInfoEnum getDescEnum() {
        return descEnum;
    }
}
