/*
 * Lists the error codes and localized messages returned by the social insurance calculation API.
 * Each constant pairs a numeric code with an SITI18NParam holding the Chinese default text, a
 * resource id and the resource group. The codes run from 1000000 through 1000022 in declaration
 * order. Callers read the message through getErrInfo, either as written or with {0}-style
 * placeholders filled in, or as a LocaleString. They read the code as a string, and
 * getErrInfoEnumBy maps such a string back to its constant.
 */
package kd.sit.hcsi.business.cal.errInfo;

import java.util.Arrays;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * @description 错误信息枚举
 */
public enum CalApiResultErrInfoEnum {
    /**
     * Codes are unique and rise by one per constant, and each resource id suffix equals the code
     * minus 1000000; for example, 1000004 uses CalApiResultErrInfoEnum_4.
     */
    PERIOD_ID_INVALID(1000000L, new SITI18NParam("期间不存在，或不是已审核可用，或国家/地区不是中国。","CalApiResultErrInfoEnum_0","sit-hcsi-business")),
    COMPANY_ID_ERROR(1000001L, new SITI18NParam("参保单位不存在，或不是已审核可用。","CalApiResultErrInfoEnum_1","sit-hcsi-business")),
    /**
     * 社保任务已存在
     */
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED(1000002L, new SITI18NParam("已存在相同社保期间{0}、参保单位{1}和险种{2}的社保计算任务，请使用“更新人员并计算”功能。","CalApiResultErrInfoEnum_2","sit-hcsi-business")),
    /**
     * 社保任务不存在
     */
    NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED(1000003L, new SITI18NParam("社保期间“{0}”和参保单位“{1}”不存在社保任务{2}。","CalApiResultErrInfoEnum_3","sit-hcsi-business")),
    CERT_CHECK_ERROR(1000004L, new SITI18NParam("许可校验异常","CalApiResultErrInfoEnum_4","sit-hcsi-business")),
    /**
     * 新增任务时,参保单位在当前期间下不存在人员有效的社保档案
     */
    NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED(1000005L, new SITI18NParam("参保单位{0}在期间{1}内不存在社保档案，发起计算失败，请检查数据后重新发起。","CalApiResultErrInfoEnum_5","sit-hcsi-business")),
    /**
     * 更新人员时,参保单位在当前期间下不存在人员有效的社保档案
     */
    NOT_EXISTS_FILE_FOR_TASK(1000006L, new SITI18NParam("{0}：参保单位{1}在期间{2}内不存在新增或更新的社保档案，且社保明细数据都已审核，无法更新人员并计算，请检查数据后重新操作。","CalApiResultErrInfoEnum_6","sit-hcsi-business")),
    /**
     * 参保单位在当前期间下未导入参保标准
     */
    NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED(1000007L, new SITI18NParam("实际参保单位{0}在期间{1}内未关联参保标准，发起计算失败，请检查数据后重新发起。","CalApiResultErrInfoEnum_7","sit-hcsi-business")),
    /**
     * 参保单位在当前期间下未导入参保标准
     */
    NOT_EXISTS_STANDARD_FOR_TASK(1000008L, new SITI18NParam("{0}：实际参保单位{1}在期间{2}内未关联参保标准，更新人员并计算失败，请检查数据后重新发起。","CalApiResultErrInfoEnum_8","sit-hcsi-business")),
    EXISTS_MUTEX_LOCK(1000009L, new SITI18NParam("网络互斥异常","CalApiResultErrInfoEnum_9","sit-hcsi-business")),
    /**
     * 更新人员并计算，入参不完善
     */
    PARAMS_ERROR_OF_UPDATE_PERSON(1000010L, new SITI18NParam("社保期间为空，参保单位为空，或计算类型不为’计算‘/’更新‘","CalApiResultErrInfoEnum_10","sit-hcsi-business")),
    /**
     * 查询明细时,社保期间为空,或者社保档案为空,或者查询字段为空
     */
    PARAMS_ERROR_OF_QUERY_PERSON(1000011L, new SITI18NParam("社保期间为空，或者社保档案为空，或者查询字段为空","CalApiResultErrInfoEnum_11","sit-hcsi-business")),
    SYSTEM_ERROR(1000012L, new SITI18NParam("系统异常","CalApiResultErrInfoEnum_12","sit-hcsi-business")),
    /**
     * This message has one placeholder, {0}, which is filled through getErrInfo(Object...).
     */
    CAL_TASK_CLOSED(1000013L, new SITI18NParam( "{0}：社保任务计算状态为已关闭，无法更新人员并计算，请撤销关闭后重新操作。","CalApiResultErrInfoEnum_13","sit-hcsi-business")),
    NOT_EXISTS_CAL_PERSON_DATA(1000014L, new SITI18NParam("没有查询到社保明细数据。","CalApiResultErrInfoEnum_14","sit-hcsi-business")),
    CERT_CHECK_WARN(1000015L, new SITI18NParam("许可校验提示错误","CalApiResultErrInfoEnum_15","sit-hcsi-business")),
    /**
     * 查询明细时,档案id或者期间id的数量超过1000条
     */
    PERIOD_ID_OR_SINSUR_FILE_ID_MORE_THAN_1000(1000016L, new SITI18NParam("档案id或者期间id的数量超过1000条。","CalApiResultErrInfoEnum_16","sit-hcsi-business")),
    CAL_PERSON_PUSH_PARAMS_ERROR(1000017L, new SITI18NParam("根据社保明细id查询数据为空，或者推送类型枚举值错误，或者当前操作所在实体为空。","CalApiResultErrInfoEnum_17","sit-hcsi-business")),
    CODE_RULE_GEN_ERROR(1000018L, new SITI18NParam("编码规则生成错误。","CalApiResultErrInfoEnum_18","sit-hcsi-business")),
    /**
     * The constant only carries the message text; the 10000 limit it names is not checked in this
     * enum.
     */
    PUSH_ID_OF_CAL_PERSON_MORE_THAN_10000(1000019L, new SITI18NParam("社保明细id的数量超过10000条。","CalApiResultErrInfoEnum_19","sit-hcsi-business")),
    WITHHOLDDATE_DATA_ERR(1000020L, new SITI18NParam("格式错误，请传入正确的算薪代扣年月。","CalApiResultErrInfoEnum_20","sit-hcsi-business")),
    WITHHOLDTYPE_DATA_ERR(1000021L, new SITI18NParam("格式错误，请传入正确的代扣类型。","CalApiResultErrInfoEnum_21","sit-hcsi-business")),
    WELFARE_TYPE_INVALID(1000022L, new SITI18NParam("险种不存在，或不是已审核可用。","CalApiResultErrInfoEnum_22","sit-hcsi-business")),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added just above it.
     */
    ;

    /**
     * Stored as a Long but exposed only as a String through getErrCode.
     */
    private final Long errCode;
    private final SITI18NParam errInfo;

    CalApiResultErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    /**
     * Loads the localized text through the param without passing any placeholder arguments.
     */
    public String getErrInfo() {
        return errInfo.loadKDString();
    }

    /**
     * Builds a LocaleString from the description, resource id and system type that the param
     * carries, instead of returning a plain String.
     */
    public LocaleString getErrInfoLocaleString() {
        return ResManager.getLocaleString(errInfo.getDescription(), errInfo.getResourceID(), errInfo.getSystemType());
    }

    /**
     * Fills {0}, {1} and so on from params in order; for example,
     * EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED takes the period, the insured company and the
     * welfare type, in that order.
     */
    public String getErrInfo(Object... params) {
        return errInfo.loadKDString(params);
    }

    /**
     * Returns the code as text, for example "1000012" for SYSTEM_ERROR, which is the form
     * getErrInfoEnumBy compares against.
     */
    public String getErrCode() {
        return String.valueOf(errCode);
    }

    /**
     * 根据错误编码获取枚举
     * @param errorCode 错误编码
     * @return 枚举
     */
    public static CalApiResultErrInfoEnum getErrInfoEnumBy(String errorCode){
        // Scans every constant and compares codes as strings through HRStringUtils.equals, so
        // "1000013" returns CAL_TASK_CLOSED. An unknown code gives null, so callers must check the
        // result before using it.
        return Arrays.stream(CalApiResultErrInfoEnum.values())
                .filter(apiResultErrInfoEnum -> HRStringUtils.equals(errorCode, apiResultErrInfoEnum.getErrCode()))
                .findAny().orElse(null);
    }

}
