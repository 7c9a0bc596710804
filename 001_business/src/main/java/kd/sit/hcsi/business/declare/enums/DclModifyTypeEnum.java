/*
 * Maps each single-letter declaration modification code to two HCSIErrInfoEnum entries: a
 * description and a per-person tip. Callers can look a constant up by code, which falls back to
 * adding staff for any unknown code, or build a code-to-description map.
 */
package kd.sit.hcsi.business.declare.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;

/**
 * 报盘属性
 */
public enum DclModifyTypeEnum {
    /**
     * 新增
     */
    DCL_ADD_NUMBER("A", HCSIErrInfoEnum.DCL_ADD_NUMBER, HCSIErrInfoEnum.DCL_PERSON_TIPS_OF_ADD_NUMBER),
    /**
     * 减员
     */
    DCL_SUBTRACT_NUMBER("B", HCSIErrInfoEnum.DCL_SUBTRACT_NUMBER, HCSIErrInfoEnum.DCL_PERSON_TIPS_OF_SUBTRACT_NUMBER),
    /**
     * 调整基数
     */
    DCL_ADJUST_BASE("C", HCSIErrInfoEnum.DCL_ADJUST_BASE, HCSIErrInfoEnum.DCL_PERSON_TIPS_OF_ADJUST_BASE),
    /**
     * 修改参保类别
     */
    DCL_MODIFY_INSURE_TYPE("D", HCSIErrInfoEnum.DCL_MODIFY_INSURE_TYPE, HCSIErrInfoEnum.DCL_PERSON_TIPS_OF_MODIFY_INSURE_TYPE);

    /**
     * Single-letter key ("A" to "D"), used for the map keys and for the equals match in the
     * lookup.
     */
    private final String code;

    private final HCSIErrInfoEnum descEnum;

    private final HCSIErrInfoEnum tipsEnumOfModifyType;

    DclModifyTypeEnum(String code, HCSIErrInfoEnum descEnum, HCSIErrInfoEnum tipsEnumOfModifyType) {
        this.code = code;
        this.descEnum = descEnum;
        this.tipsEnumOfModifyType = tipsEnumOfModifyType;
    }

    public String getCode() {
        return code;
    }

    public HCSIErrInfoEnum getDescEnum() {
        return descEnum;
    }

    public HCSIErrInfoEnum getTipsEnumOfModifyType() {
        return tipsEnumOfModifyType;
    }

    /**
     * 获取所有的code-desc映射
     */
    public static Map<String, HCSIErrInfoEnum> getCodeAndDescMap() {
        // The merge function keeps the first constant if two share a code; with codes A to D all
        // distinct, no merge happens and the map holds four entries.
        return Arrays.stream(DclModifyTypeEnum.values())
                .collect(Collectors.toMap(DclModifyTypeEnum::getCode, DclModifyTypeEnum::getDescEnum, (oldVal, newVal) -> oldVal));
    }

    /**
     * 根据编码翻译报盘属性
     *
     * @param code 报盘属性编码
     * @return 报盘属性
     */
    public static DclModifyTypeEnum getDclModifyTypeEnumByCode(String code) {
        DclModifyTypeEnum[] dclModifyTypeEnums = DclModifyTypeEnum.values();
        for (DclModifyTypeEnum dclModifyTypeEnum : dclModifyTypeEnums) {
            // Calling equals on the constant's code, never null here, lets a null argument match
            // nothing instead of throwing.
            if (dclModifyTypeEnum.getCode().equals(code)) {
                return dclModifyTypeEnum;
            }
        }
        // Unknown, empty or null codes fall through to here, so "Z" yields DCL_ADD_NUMBER rather
        // than null.
        return DclModifyTypeEnum.DCL_ADD_NUMBER;
    }


}
