// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * Shared social-insurance texts with a code. The code doubles as a confirm callback id: the
 * module shows the data-right notice with callback id "1000200" and compares it with
 * COMMON_DATA_RIGHT_CHANGED's code.
 */
public enum SInsuranceInfoEnum {

    COMMON_YES(1000101L, new SITI18NParam("是", "SInsuranceInfoEnum_0", "sit-sitbp-common")),
    COMMON_NO(1000102L, new SITI18NParam("否", "SInsuranceInfoEnum_1", "sit-sitbp-common")),
    COMMON_DATA_RIGHT_CHANGED(1000200L, new SITI18NParam("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
            "SInsuranceInfoEnum_2", "sit-sitbp-common"));

    private final long errCode;
    private final SITI18NParam errInfo;

    SInsuranceInfoEnum(long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    /** The code as decimal text. */
    public String getErrCode() {
        return String.valueOf(errCode);
    }

    /** The text in the current language, {n} filled from the arguments. */
    public String getErrInfo(Object... params) {
        return errInfo.loadKDString(params);
    }
}
