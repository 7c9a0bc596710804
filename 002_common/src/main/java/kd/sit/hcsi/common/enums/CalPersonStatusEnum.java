/*
 * Maps per-person calculation result codes to multilingual labels; the codes "0", "1" and "2"
 * equal the CALSTATUS_* values in SinsurCalConstants.
 */
package kd.sit.hcsi.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;
import kd.sit.sitbp.common.util.SITStringUtils;

public enum CalPersonStatusEnum {

    SUCCESS("0", new SITI18NParam("已计算", "CalPersonStatusEnum_0", "sit-hcsi-common")),
    FAILED("1", new SITI18NParam("计算失败", "CalPersonStatusEnum_1", "sit-hcsi-common")),
    AUDITED("2", new SITI18NParam("已审核", "CalPersonStatusEnum_2", "sit-hcsi-common"));

    private String code = "";
    private SITI18NParam desc;

    CalPersonStatusEnum(String code, SITI18NParam desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Scans every constant and returns the label of the one whose code matches, or "" when none
     * does. Unlike getDesc, which uses loadKDString, this uses getDescription.
     */
    public static String getDescByCode(String code) {
        String desc = "";
        for (CalPersonStatusEnum typeEnum : values()) {
            if (SITStringUtils.equals(typeEnum.code, code)) {
                desc = typeEnum.desc.getDescription();
            }
        }
        return desc;
    }
}
