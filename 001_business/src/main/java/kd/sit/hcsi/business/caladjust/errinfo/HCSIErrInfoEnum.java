/*
 * Each constant pairs a numeric code with an SITI18NParam that holds a default Chinese text, a
 * resource key and a resource project; the texts are prompts, field labels and error messages for
 * social-insurance calculation, adjustment-data import and declaration lists. Callers use a
 * constant to get its text in one of three forms: a plain string, a string with {0}-style
 * placeholders filled from arguments, or a LocaleString built through ResManager. getErrCode turns
 * the stored Long into a decimal string. The two static lookups compare that string form, scanning
 * values() again on every call. No state is shared beyond the immutable constants.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * Constants are grouped by code range: calculation-adjustment texts from 1000000, common texts
 * from 1000200, calculation-detail texts from 1000400, display-scheme texts from 1000600,
 * declaration-list texts from 1000800, declaration-rule texts from 1001000, calculation-task texts
 * from 1001200 and declaration-record texts from 1001400. The interface it implements is not shown
 * here.
 */
public enum HCSIErrInfoEnum implements IHCSIErrInfoEnum {

    /**
     * 档案编号
     */
    SOC_INSURANCE_FILE(1000000L, new SITI18NParam("档案编号", "HCSIErrInfoEnum_0", "sit-hcsi-business")),
    /**
     * 姓名
     */
    ADJUST_DATA_NAME(1000001L, new SITI18NParam("姓名", "HCSIErrInfoEnum_1", "sit-hcsi-business")),
    /**
     * 工号
     */
    ADJUST_DATA_EMP_NUMBER(1000002L, new SITI18NParam("工号", "HCSIErrInfoEnum_2", "sit-hcsi-business")),
    /**
     * 社保期间
     */
    SOC_INSURANCE_PERIOD(1000003L, new SITI18NParam("社保期间", "HCSIErrInfoEnum_3", "sit-hcsi-business")),
    /**
     * 实际参保单位
     */
    INSURED_COMPANY(1000004L, new SITI18NParam("实际参保单位", "HCSIErrInfoEnum_4", "sit-hcsi-business")),
    /**
     * 请选择要执行的数据。
     */
    CLEAR_ADJUST_DATA(1000005L, new SITI18NParam("请选择要执行的数据。", "HCSIErrInfoEnum_5", "sit-hcsi-business")),
    /**
     * 当前社保计算任务不存在该档案或状态不为“已计算”，请重新检查后再引入数据。
     */
    IMPORT_ADJUST_DATA_FILE_ERROR(1000006L, new SITI18NParam("当前社保计算任务不存在该档案或状态不为“已计算”，请重新检查后再引入数据。", "HCSIErrInfoEnum_6", "sit-hcsi-business")),
    /**
     * 该档案中不存在该类型的险种或该险种未参保，请重新检查后再引入数据。
     */
    IMPORT_ADJUST_DATA_INSUR_TYPE_ERROR(1000007L, new SITI18NParam("该档案中不存在该类型的险种或该险种未参保，请重新检查后再引入数据。", "HCSIErrInfoEnum_7", "sit-hcsi-business")),
    /**
     * 当前行不存在可以调整的项目，或者项目值为空。
     */
    IMPORT_ADJUST_DATA_INSUR_ITEM_ERROR(1000008L, new SITI18NParam("当前行不存在可以调整的项目，或者项目值为空。", "HCSIErrInfoEnum_8", "sit-hcsi-business")),
    /**
     * 只有状态为“已计算”，且险种项目存在“计算/结果覆盖”的数据时，才允许进行调整数据。
     */
    ADJUST_DATA_STATUS_ERROR(1000009L, new SITI18NParam("只有状态为“已计算”，且险种项目存在“计算/结果覆盖”的数据时，才允许进行调整数据。", "HCSIErrInfoEnum_9", "sit-hcsi-business")),
    /**
     * 当前社保明细列表没有数据，请先计算并添加人员。
     */
    CAL_PERSON_LIST_IS_EMPTY(1000010L, new SITI18NParam("当前社保明细列表没有数据，请先计算并添加人员。", "HCSIErrInfoEnum_10", "sit-hcsi-business")),
    /**
     * 当前社保明细不存在状态为“已计算”且险种项目数据来源为“计算/结果覆盖”的数据，不能引入。
     */
    CAL_PERSON_LIST_ADJUST_IMPORT_STATUS_ERROR(1000011L, new SITI18NParam("当前社保明细不存在状态为“已计算”且险种项目数据来源为“计算/结果覆盖”的数据，不能引入。", "HCSIErrInfoEnum_11", "sit-hcsi-business")),
    /**
     * 当前社保档案不存在险种项目数据来源为“计算/结果覆盖”的数据，请重新检查后再引入数据。
     */
    IMPORT_ITEM_DATA_SRC_ERROR(1000012L, new SITI18NParam("当前社保档案不存在险种项目数据来源为“计算/结果覆盖”的数据，请重新检查后再引入数据。", "HCSIErrInfoEnum_12", "sit-hcsi-business")),
    /**
     * 社保明细调整
     */
    SOC_INSURANCE_ADJUST_DATA(1000013L, new SITI18NParam("社保明细调整", "HCSIErrInfoEnum_13", "sit-hcsi-business")),
    /**
     * “{0}”项目引入数据的数据类型只能为数字或金额，请重新检查再引入数据。
     */
    ADJUST_DATA_IMPORT_DATA_IS_NOT_NUMERICAL(1000014L, new SITI18NParam("“{0}”项目引入数据的数据类型只能为数字或金额，请重新检查再引入数据。", "HCSIErrInfoEnum_14", "sit-hcsi-business")),
    /**
     * “{0}”项目输入数字已超过小数点位前13位或超过小数点位后10位，请重新检查再引入数据。
     */
    ADJUST_DATA_IMPORT_DATA_OUT_OF_RANGE(1000015L, new SITI18NParam("“{0}”项目输入数字已超过小数点位前13位或超过小数点位后10位，请重新检查再引入数据。", "HCSIErrInfoEnum_15", "sit-hcsi-business")),
    /**
     * 该档案不在用户权限内，请检查权限后再引入数据。
     */
    ADJUST_DATA_IMPORT_WITHOUT_PERMISSION(1000016L, new SITI18NParam("该档案不在用户权限内，请检查权限后再引入数据。", "HCSIErrInfoEnum_16", "sit-hcsi-business")),
    /**
     * 无修改操作权限，请联系管理员。
     */
    ADJUST_DATA_WITHOUT_MODIFY_PERMISSION(1000017L, new SITI18NParam("无修改操作权限，请联系管理员。", "HCSIErrInfoEnum_17", "sit-hcsi-business")),
    /**
     * 您没有“社保明细”的“引入调整数据”操作的功能权限。
     */
    ADJUST_DATA_WITHOUT_IMPORT_PERMISSION(1000018L, new SITI18NParam("您没有“社保明细”的“引入调整数据”操作的功能权限。", "HCSIErrInfoEnum_18", "sit-hcsi-business")),
    /**
     * 调整数据
     */
    ADJUST_DATA_OPERATE_NAME(1000019L, new SITI18NParam("调整数据", "HCSIErrInfoEnum_19", "sit-hcsi-business")),
    /**
     * 当前社保计算任务所选计算险种不包含该险种，请重新检查后再引入数据。
     */
    IMPORT_ADJUST_DATA_INSUR_TYPE_NOT_MATCH(10000020L, new SITI18NParam("当前社保计算任务所选计算险种不包含该险种，请重新检查后再引入数据。", "HCSIErrInfoEnum_20", "sit-hcsi-business")),
    /**
     * 该调整数据不在该人员的社保计算范围内，请补充社保计算范围内险种项目值后再引入数据。
     */
    IMPORT_ADJUST_DATA_ITEM_INVALID(10000021L, new SITI18NParam("该调整数据不在该人员的社保计算范围内，请补充社保计算范围内险种项目值后再引入数据。", "HCSIErrInfoEnum_21", "sit-hcsi-business")),
    /**
     * 未填写有效的调整数据，请补充社保计算范围内险种项目的调整值后再引入数据。
     */
    IMPORT_ADJUST_DATA_ITEM_VALUE_EMPTY(10000022L, new SITI18NParam("未填写有效的调整数据，请补充社保计算范围内险种项目的调整值后再引入数据。", "HCSIErrInfoEnum_22", "sit-hcsi-business")),
    /**
     * “备注”字段输入字符已超过{0}位，请重新检查再引入数据。
     */
    ADJUST_DATA_IMPORT_MEMO_OUT_OF_RANGE(10000023L, new SITI18NParam("“备注”字段输入字符已超过{0}位，请重新检查再引入数据。", "HCSIErrInfoEnum_23", "sit-hcsi-business")),
    /**
     * 引入模板中，字段编码为“{0}”重复，请重新检查再引入数据。
     */
    ADJUST_DATA_IMPORT_FIELD_REPEATED(10000024L, new SITI18NParam("引入模板中，字段编码为“{0}”重复，请重新检查再引入数据。", "HCSIErrInfoEnum_24", "sit-hcsi-business")),
    /**
     * 如果该项目在参保标准中存在，则用参保标准中的舍位方式；如果不存在，当险种项目的数据类型为金额型时，使用险种的精度和项目的舍位方式进行取整，当险种项目的数据类型为数值型时，使用项目的精度和舍位方式进行取整。
     */
    ADJUST_DATA_IMPORT_EXT_FIELD_DESC(10000025L, new SITI18NParam("如果该项目在参保标准中存在，则用参保标准中的舍位方式；如果不存在，当险种项目的数据类型为金额型时，使用险种的精度和项目的舍位方式进行取整，当险种项目的数据类型为数值型时，使用项目的精度和舍位方式进行取整。", "HCSIErrInfoEnum_25", "sit-hcsi-business")),

    /**
     * 对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。
     */
    COMMON_DATA_RIGHT_CHANGED(1000200L, new SITI18NParam("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "HCSIErrInfoEnum_200", "sit-hcsi-business")),

    /**
     * 、
     */
    COMMON_CHINA_COMMA(1000201L, new SITI18NParam("、", "HCSIErrInfoEnum_201", "sit-hcsi-business")),
    /**
     * 当前操作将引出{0}张{1}，确定是否引出？
     */
    COMMON_EXPORT_ALL_CONFIRM(1000202L, new SITI18NParam("当前操作将引出{0}张{1}，确定是否引出？", "HCSIErrInfoEnum_202", "sit-hcsi-business")),
    /**
     * {0}成功
     */
    COMMON_OPERATE_SUCCESSFULLY(1000203L, new SITI18NParam("{0}成功", "HCSIErrInfoEnum_203", "sit-hcsi-business")),
    /**
     * {0}失败
     */
    COMMON_OPERATE_FAILED(1000204L, new SITI18NParam("{0}失败", "HCSIErrInfoEnum_204", "sit-hcsi-business")),
    /**
     * {0}存在重复数据，请检查数据后再重新操作。
     */
    COMMON_REPEAT_FAILED(1000205L, new SITI18NParam("{0}存在重复数据，请检查数据后再重新操作。", "HCSIErrInfoEnum_205", "sit-hcsi-business")),
    /**
     * 社保公积金组织
     */
    COMMON_FIELD_SINSUR_ORG(1000206L, new SITI18NParam("社保公积金组织", "HCSIErrInfoEnum_206", "sit-hcsi-business")),
    /**
     * 住房公积金账号
     */
    COMMON_FIELD_HOUSING_PROVIDENT_FUND_ACCOUNT(1000207L, new SITI18NParam("住房公积金账号", "HCSIErrInfoEnum_207", "sit-hcsi-business")),
    /**
     * 性别
     */
    COMMON_FILED_GENDER(1000208L, new SITI18NParam("性别", "HCSIErrInfoEnum_208", "sit-hcsi-business")),
    /**
     * 国籍
     */
    COMMON_FILED_NATIONALITY(1000209L, new SITI18NParam("国籍", "HCSIErrInfoEnum_209", "sit-hcsi-business")),
    /**
     * 社保管理属地
     */
    COMMON_FILED_MANAGEREGION(1000210L, new SITI18NParam("社保管理属地", "HCSIErrInfoEnum_210", "sit-hcsi-business")),
    /**
     * 社保人员组
     */
    COMMON_FILED_EMP_GROUP(1000211L, new SITI18NParam("社保人员组", "HCSIErrInfoEnum_211", "sit-hcsi-business")),
    /**
     * 参保地
     */
    COMMON_FILED_INSURED_AREA(1000212L, new SITI18NParam("参保地", "HCSIErrInfoEnum_212", "sit-hcsi-business")),
    /**
     * 生效日期
     */
    COMMON_FILED_BSED(1000213L, new SITI18NParam("生效日期", "HCSIErrInfoEnum_213", "sit-hcsi-business")),
    /**
     * 失效日期
     */
    COMMON_FILED_BSLED(1000214L, new SITI18NParam("失效日期", "HCSIErrInfoEnum_214", "sit-hcsi-business")),
    /**
     * 用人单位
     */
    COMMON_FILED_ENTERPRISE(1000215L, new SITI18NParam("用人单位", "HCSIErrInfoEnum_215", "sit-hcsi-business")),
    /**
     * 开始日期
     */
    COMMON_FILED_START_DATE(1000216L, new SITI18NParam("开始日期", "HCSIErrInfoEnum_216", "sit-hcsi-business")),
    /**
     * 结束日期
     */
    COMMON_FILED_END_DATE(1000217L, new SITI18NParam("结束日期", "HCSIErrInfoEnum_217", "sit-hcsi-business")),
    /**
     * 户口性质
     */
    COMMON_FILED_HOUSEHOLD_TYPE(1000218L, new SITI18NParam("户口性质", "HCSIErrInfoEnum_218", "sit-hcsi-business")),
    /**
     * 户籍类型
     */
    COMMON_FILED_CENSUS_REGISTER_TYPE(1000219L, new SITI18NParam("户籍类型", "HCSIErrInfoEnum_219", "sit-hcsi-business")),

    /**
     * 社保账号
     */
    COMMON_FILED_SINSURANCE_ACCOUNT(1000220L, new SITI18NParam("社保账号", "HCSIErrInfoEnum_220", "sit-hcsi-business")),
    /**
     * 删除成功。
     */
    COMMON_DELETE_SUCCESSFULLY(1000221L, new SITI18NParam("删除成功。", "HCSIErrInfoEnum_221", "sit-hcsi-business")),
    /**
     *  不可删除系统预置数据。
     */
    COMMON_CAN_NOT_DELETE_PRE_DATA(1000222L, new SITI18NParam("不可删除系统预置数据。", "HCSIErrInfoEnum_222", "sit-hcsi-business")),
    /**
     *  请选中一行再进行操作。
     */
    COMMON_MUST_SELECT_ONE_ROW(1000223L, new SITI18NParam("请选中一行再进行操作。", "HCSIErrInfoEnum_223", "sit-hcsi-business")),
    /**
     *  请先选中数据。
     */
    COMMON_SELECT_DATA_FIRST(1000224L, new SITI18NParam("请先选中数据。", "HCSIErrInfoEnum_224", "sit-hcsi-business")),
    /**
     *  已完成搜索，没有找到搜索项。
     */
    COMMON_SEARCH_COMPLETE_WITHOUT_RESULT(1000225L, new SITI18NParam("已完成搜索，没有找到搜索项。", "HCSIErrInfoEnum_225", "sit-hcsi-business")),
    /**
     *  已完成搜索。
     */
    COMMON_SEARCH_COMPLETE(1000226L, new SITI18NParam("已完成搜索。", "HCSIErrInfoEnum_226", "sit-hcsi-business")),
    /**
     *  请按要求填写{0}
     */
    COMMON_PROP_FIELD_IS_NULL(1000227L, new SITI18NParam("请按要求填写{0}", "HCSIErrInfoEnum_227", "sit-hcsi-business")),
    /**
     *  是
     */
    COMMON_VALUE_YES(1000228L, new SITI18NParam("是", "HCSIErrInfoEnum_228", "sit-hcsi-business")),
    /**
     *  否
     */
    COMMON_VALUE_NO(1000229L, new SITI18NParam("否", "HCSIErrInfoEnum_229", "sit-hcsi-business")),
    /**
     *  序号
     */
    COMMON_SEQ(1000230L, new SITI18NParam("序号", "HCSIErrInfoEnum_230", "sit-hcsi-business")),
    /**
     * 请按要求填写“社保期间”。
     */
    COMMON_MUST_INPUT_PERIOD(1000231L, new SITI18NParam("请按要求填写“社保期间”。", "HCSIErrInfoEnum_231", "sit-hcsi-business")),
    /**
     * 请按要求填写“实际参保单位”。
     */
    COMMON_MUST_INPUT_COMPANY(1000232L, new SITI18NParam("请按要求填写“实际参保单位”。", "HCSIErrInfoEnum_232", "sit-hcsi-business")),
    /**
     * 修改保存
     */
    COMMON_MODIFY_SAVE_SUCCESSFULLY(1000233L, new SITI18NParam("修改保存", "HCSIErrInfoEnum_233", "sit-hcsi-business")),
    /**
     * 暂无数据可以引出。
     */
    COMMON_EXPORT_NOTHING(1000234L, new SITI18NParam("暂无数据可以引出。", "HCSIErrInfoEnum_234", "sit-hcsi-business")),
    /**
     * 已耗时{0}
     */
    COMMON_USING_TIME(1000235L, new SITI18NParam("已耗时{0}", "HCSIErrInfoEnum_235", "sit-hcsi-business")),
    /**
     * 引出进度条
     */
    COMMON_EXPORT_PROGRESS_TITLE(1000236L, new SITI18NParam("引出进度条", "HCSIErrInfoEnum_236", "sit-hcsi-business")),

    /**
     * 引出
     */
    COMMON_EXPORT_OP(1000237L, new SITI18NParam("引出", "HCSIErrInfoEnum_237", "sit-hcsi-business")),

    /**
     * 引出社保明细_{0}
     */
    CAL_PERSON_EXPORT_FILE_NAME(1000400L, new SITI18NParam("引出社保明细_{0}", "HCSIErrInfoEnum_400", "sit-hcsi-business")),
    /**
     * 删除选中的{0}条记录后将无法恢复，确定要删除该记录吗？
     */
    CAL_PERSON_DELETE_SELECTED_DATA(1000401L, new SITI18NParam("删除选中的{0}条记录后将无法恢复，确定要删除该记录吗？", "HCSIErrInfoEnum_401", "sit-hcsi-business")),
    /**
     * 发起计算
     */
    LAUNCH_CAL(1000402L, new SITI18NParam("发起计算", "HCSIErrInfoEnum_402", "sit-hcsi-business")),
    /**
     * 更新人员并计算
     */
    UPDATE_PERSON_AND_CAL(1000403L, new SITI18NParam("更新人员并计算", "HCSIErrInfoEnum_403", "sit-hcsi-business")),
    /**
     * 所选社保期间、参保单位和险种已存在，请使用“更新人员并计算”功能。
     */
    EXISTS_TASK_FOR_PERIOD_AND_COMPANY(1000404L, new SITI18NParam("所选社保期间、参保单位和险种已存在，请使用“更新人员并计算”功能。", "HCSIErrInfoEnum_404", "sit-hcsi-business")),
    /**
     * 选中的所有社保任务权限范围内社保明细结果均为空，不能进行{0}操作。
     */
    CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT(1000405L, new SITI18NParam("选中的所有社保任务权限范围内社保明细结果均为空，不能进行{0}操作。", "HCSIErrInfoEnum_405", "sit-hcsi-business")),
    /**
     * {0}：社保任务正在计算中，请在处理完成后再进行操作。
     */
    CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT(1000406L, new SITI18NParam("{0}：社保任务正在计算中，请在处理完成后再进行操作。", "HCSIErrInfoEnum_406", "sit-hcsi-business")),
    /**
     * {0}：社保任务已关闭，不能进行审核/反审核操作。
     */
    CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT(1000407L, new SITI18NParam("{0}：社保任务已关闭，不能进行审核/反审核操作。", "HCSIErrInfoEnum_407", "sit-hcsi-business")),
    /**
     * {0}：权限范围内社保明细结果均为空，不能进行审核/反审核操作。
     */
    UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT(1000408L, new SITI18NParam("{0}：权限范围内社保明细结果均为空，不能进行审核/反审核操作。", "HCSIErrInfoEnum_408", "sit-hcsi-business")),
    /**
     * {0}:只有已审核且未推送的数据才可推送算薪。
     */
    CAL_PERSON_COULD_PUSH_SALARY_CONDITION(1000409L, new SITI18NParam("{0}:只有已审核且未推送的数据才可推送算薪。", "HCSIErrInfoEnum_409", "sit-hcsi-business")),
    /**
     * {0}:只有已推送的数据才可撤回推送。
     */
    CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION(1000410L, new SITI18NParam("{0}:只有已推送的数据才可撤回推送。", "HCSIErrInfoEnum_410", "sit-hcsi-business")),
    /**
     * 当前社保计算正在{0}中，无法进行{1}操作。
     */
    CAL_PERSON_TASK_LOCKED(1000411L, new SITI18NParam("当前社保计算正在{0}中，无法进行{1}操作。", "HCSIErrInfoEnum_411", "sit-hcsi-business")),
    /**
     * 新建方案
     *
     * 申报名单显示方案名称
     */
    DECLARE_DISPLAY_SCM_DEFAULT_NEW_NAME(1000600L, new SITI18NParam("新建方案", "HCSIErrInfoEnum_600", "sit-hcsi-business")),
    /**
     * 删除选中的方案后将无法恢复，确定要删除该方案吗？
     */
    DECLARE_DISPLAY_SCM_DELETEE_SCM(1000601L, new SITI18NParam("删除选中的方案后将无法恢复，确定要删除该方案吗？", "HCSIErrInfoEnum_601", "sit-hcsi-business")),
    /**
     * 该显示方案存在引用，不允许删除。
     */
    DECLARE_DISPLAY_SCM_REFERENCED(1000602L, new SITI18NParam("该显示方案存在引用，不允许删除。", "HCSIErrInfoEnum_602", "sit-hcsi-business")),
    /**
     * ‘{0}’正在PC端编辑该显示方案，请稍后再试或联系系统管理员。
     */
    DECLARE_DISPLAY_SCM_EDITING(1000603L, new SITI18NParam("‘{0}’正在PC端编辑该显示方案，请稍后再试或联系系统管理员。", "HCSIErrInfoEnum_603", "sit-hcsi-business")),

    /**
     * 已存在相同名称的方案，请修改方案名称。
     */
    DECLARE_DISPLAY_SCM_NAME_EXISTS(1000604L, new SITI18NParam("已存在相同名称的方案，请修改方案名称。", "HCSIErrInfoEnum_604", "sit-hcsi-business")),
    /**
     * 显示名称{0}重复。
     */
    DECLARE_DISPLAY_SCM_DISPLAY_NAME_REPEATED(1000605L, new SITI18NParam("显示名称{0}重复。", "HCSIErrInfoEnum_605", "sit-hcsi-business")),

    /**
     * 所选的方案已经被删除。
     */
    DECLARE_DISPLAY_SCM_DISPLAY_HAVE_BEEN_DELETE(1000606L, new SITI18NParam("所选的方案已经被删除。", "HCSIErrInfoEnum_606", "sit-hcsi-business")),

    /**
     * 当前用户不具有社保申报名单规则的新增或者修改权限，请联系管理员。
     */
    DECLARE_DISPLAY_SCM_WITHOUT_PERMISSION_ADD_OR_MODIFY(1000607L, new SITI18NParam("当前用户不具有社保申报名单规则的新增或者修改权限，请联系管理员。", "HCSIErrInfoEnum_607", "sit-hcsi-business")),
    /**
     * {0}行不能移除。
     */
    DECLARE_DISPLAY_SCM_ROW_CAN_NOT_REMOVE(1000608L, new SITI18NParam("{0}行不能移除。", "HCSIErrInfoEnum_608", "sit-hcsi-business")),
    /**
     * 该申报名单显示方案未保存，请保存后再试。
     */
    DECLARE_DISPLAY_SCM_HAD_NOT_BEEN_SAVED(1000609L, new SITI18NParam("该申报名单显示方案未保存，请保存后再试。", "HCSIErrInfoEnum_609", "sit-hcsi-business")),
    /**
     * 请选择方案或者新增方案后再操作。
     */
    DECLARE_DISPLAY_SCM_SELECT_OR_ADD_FIRST(1000610L, new SITI18NParam("请选择方案或者新增方案后再操作。", "HCSIErrInfoEnum_610", "sit-hcsi-business")),

    /**
     * 已存在默认方案，是否要取消之前的默认方案？
     */
    DECLARE_DISPLAY_SCM_MAKE_SURE_DELETE_LAST(1000611L, new SITI18NParam("已存在默认方案，是否要取消之前的默认方案？", "HCSIErrInfoEnum_611", "sit-hcsi-business")),

    /**
     * 申报名单显示方案版本
     */
    DECLARE_DISPLAY_SCM_HISTORY_VERSION_LIST_NAME(1000612L, new SITI18NParam("申报名单显示方案版本", "HCSIErrInfoEnum_612", "sit-hcsi-business")),

    /**
     * The constants from here to the end have no Javadoc; their default Chinese text is the first
     * SITI18NParam argument. In this stretch each resource key ends in the code minus 1000000, so
     * 1000800 pairs with HCSIErrInfoEnum_800 and 1001428 with HCSIErrInfoEnum_1428. A new constant
     * needs a code that no other constant uses. Otherwise getSocInsuranceErrInfoMap keeps only the
     * first constant with that code, and the result of getErrInfoEnumBy for that code depends on
     * which match findAny returns.
     */
    DCL_INSURED_TYPE(1000800L,new SITI18NParam("参保险种","HCSIErrInfoEnum_800","sit-hcsi-business")),
    DCL_ADJUST_BASE_INSURE_TYPE(1000801L,new SITI18NParam("基数调整险种","HCSIErrInfoEnum_801","sit-hcsi-business")),
    DCL_NEW_INSURE_TYPE(1000802L,new SITI18NParam("新增参保险种","HCSIErrInfoEnum_802","sit-hcsi-business")),
    DCL_STOPPED_INSURE_TYPE(1000803L,new SITI18NParam("停止参保险种","HCSIErrInfoEnum_803","sit-hcsi-business")),
    /**
     * These three labels, together with 参保险种变更 below, name the four change types. The
     * DCL_PERSON_TIPS constants that follow DCL_STATUS explain, in the same order, how a person
     * qualifies for each type.
     */
    DCL_ADD_NUMBER(1000804L,new SITI18NParam("增员","HCSIErrInfoEnum_804","sit-hcsi-business")),
    DCL_SUBTRACT_NUMBER(1000805L,new SITI18NParam("减员","HCSIErrInfoEnum_805","sit-hcsi-business")),
    DCL_ADJUST_BASE(1000806L,new SITI18NParam("基数调整","HCSIErrInfoEnum_806","sit-hcsi-business")),
    DCL_MODIFY_INSURE_TYPE(1000807L,new SITI18NParam("参保险种变更","HCSIErrInfoEnum_807","sit-hcsi-business")),
    DCL_STATUS(1000808L,new SITI18NParam("申报状态","HCSIErrInfoEnum_808","sit-hcsi-business")),
    /**
     * The single {0} sits at the very end with no separator, so the argument given to
     * getErrInfo(Object...) is joined straight onto 引出社保申报名单.
     */
    DCL_PERSON_EXPORT_DATA(1000809L,new SITI18NParam("引出社保申报名单{0}","HCSIErrInfoEnum_809","sit-hcsi-business")),
    /**
     * This text and the three that follow are fixed explanations with no placeholders. Read them
     * through the no-argument getErrInfo or through getErrInfoLocaleString.
     */
    DCL_PERSON_TIPS_OF_ADD_NUMBER(1000810L,new SITI18NParam("在该社保期间新参保（档案参保状态=正常缴纳）的人员，若增员规则指定了险种，则还需满足参保了至少一个增员规则中指定的险种。","HCSIErrInfoEnum_810","sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_SUBTRACT_NUMBER(1000811L,new SITI18NParam("在该社保期间新停止参保（档案参保状态=停止缴纳）的人员，若减员规则指定了险种，则还需满足参保过至少一个减员规则中指定的险种。","HCSIErrInfoEnum_811","sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_ADJUST_BASE(1000812L,new SITI18NParam("在该社保期间的缴费基数与上个社保期间的缴费基数不同的人员，若基数调整规则指定了险种，则还需满足发生基数调整的险种至少有一个基数调整规则中指定的险种。","HCSIErrInfoEnum_812","sit-hcsi-business")),
    DCL_PERSON_TIPS_OF_MODIFY_INSURE_TYPE(1000813L,new SITI18NParam("在该社保期间的参保险种与上个社保期间的参保险种不同的人员，若参保险种变更规则指定了险种，则还需满足发生参保状态变更的险种至少有一个参保险种变更规则中指定的险种。","HCSIErrInfoEnum_813","sit-hcsi-business")),
    /**
     * Two placeholders: {0} is the operation already running on the record and {1} is the
     * operation being refused. This is the same shape as CAL_PERSON_TASK_LOCKED, which applies to
     * calculation tasks.
     */
    DCL_PERSON_LOCKED(1000814L,new SITI18NParam("当前申报记录正在{0}中，无法进行{1}操作。","HCSIErrInfoEnum_814","sit-hcsi-business")),
    DCL_PERSON_UPDATE_ERROR(1000815L,new SITI18NParam("当前申报记录名单更新失败，请联系管理员。","HCSIErrInfoEnum_815","sit-hcsi-business")),
    DCL_PERSON_MARK_DCL_LABEL(1000816L,new SITI18NParam("当前操作将对全部名单执行标记申报操作，是否继续？","HCSIErrInfoEnum_816","sit-hcsi-business")),
    DCL_PERSON_NOTHING_NEED_MARK_DCL_LABEL(1000817L,new SITI18NParam("当前操作无名单数据可以申报。","HCSIErrInfoEnum_817","sit-hcsi-business")),
    DCL_PERSON_PROGRESS_TITLE(1000818L,new SITI18NParam("更新申报名单","HCSIErrInfoEnum_818","sit-hcsi-business")),
    /**
     * {0} is followed by a literal percent sign, so the caller passes only the number. For
     * example, 45 yields 名单更新中（45%）.
     */
    DCL_PERSON_PROGRESS_TIPS(1000819L,new SITI18NParam("名单更新中（{0}%）","HCSIErrInfoEnum_819","sit-hcsi-business")),
    DCL_PERSON_MARK_DECLARED_ERROR(1000820L,new SITI18NParam("只有“申报状态为未申报”的数据才能标记申报。","HCSIErrInfoEnum_820","sit-hcsi-business")),
    DCL_PERSON_CANCEL_DECLARED_ERROR(1000821L,new SITI18NParam("只有“申报名单记录的锁定状态=未锁定”且“名单的申报状态=已申报”的数据才能撤销申报。","HCSIErrInfoEnum_821","sit-hcsi-business")),
    DCL_PERSON_RULE_VERSION_INVALID(1000822L,new SITI18NParam("该申报名单记录的申报业务名称在申报名单规则中不存在，无法更新名单。","HCSIErrInfoEnum_822","sit-hcsi-business")),
    DCL_PERSON_MARK_ABANDONMENT_RECORD(1000823L,new SITI18NParam("该申报记录为已废弃状态，不能标记申报。","HCSIErrInfoEnum_823","sit-hcsi-business")),
    DCL_PERSON_IS_LOCKED_OR_ABANDONMENT(1000824L,new SITI18NParam("社保申报记录为“已废弃”或“已锁定”状态，不能更新名单。","HCSIErrInfoEnum_824","sit-hcsi-business")),
    /**
     * Two placeholders: {0} is the row number in the declaration rule entries and {1} is the name
     * of the missing field. The constants from 1001001 to 1001003 instead take the change-type
     * name as their only argument.
     */
    DCL_RULE_ENT_MUST_INPUT(1001000L,new SITI18NParam("请填写“申报名单规则”第{0}行：{1}。","HCSIErrInfoEnum_1000","sit-hcsi-business")),
    /**
     * The three rule-overlap messages that begin here cover three cases for one change type. This
     * one covers a mix of insurance-type-specified and unspecified rules. The next covers
     * overlapping specified insurance types. The third covers more than one unspecified rule.
     */
    DCL_RULE_ENT_POINT_INSUR_TYPE_ERROR(1001001L,new SITI18NParam("相同的变动类型不允许同时存在【是否指定险种=是】和【是否指定险种=否】的规则，请检查变动类型={0}的规则。","HCSIErrInfoEnum_1001","sit-hcsi-business")),
    DCL_RULE_ENT_POINT_INSUR_TYPE_REPEATED(1001002L,new SITI18NParam("相同变动类型的规则“指定险种”不允许重叠，请检查变动类型={0}的规则。","HCSIErrInfoEnum_1002","sit-hcsi-business")),
    DCL_RULE_ENT_NOT_POINT_INSUR_TYPE_MORE_THAN_ONE(1001003L,new SITI18NParam("相同的变动类型不允许同时存在多条【是否指定险种=否】的规则，请检查变动类型={0}规则。","HCSIErrInfoEnum_1003","sit-hcsi-business")),
    DCL_RULE_ENT_SCM_NOT_EXISTS(1001004L,new SITI18NParam("“申报名单规则”第{0}行：显示方案不存在。","HCSIErrInfoEnum_1004","sit-hcsi-business")),
    DCL_RULE_ENT_INSURTYPE_NOT_EXISTS(1001005L,new SITI18NParam("“申报名单规则”第{0}行：存在险种被删除，请重新选择险种。","HCSIErrInfoEnum_1005","sit-hcsi-business")),
    DCL_RULE_ENT_BIZ_NAME_USED(1001006L,new SITI18NParam("第{0}行，存在基于该规则生成的申报名单记录，不允许删除。","HCSIErrInfoEnum_1006","sit-hcsi-business")),
    /**
     * The calculation-task block runs from 1001200 to 1001205. CAL_TASK_EXPORT_ALL_EMPTY takes no
     * arguments. The next three each take the task description as {0}.
     */
    CAL_TASK_EXPORT_ALL_EMPTY(1001200L,new SITI18NParam("所选任务，权限范围内暂无数据可以引出。","HCSIErrInfoEnum_1200","sit-hcsi-business")),
    CAL_TASK_EXPORT_PARTY_EMPTY(1001201L,new SITI18NParam("{0}，权限范围内暂无数据可以引出。","HCSIErrInfoEnum_1201","sit-hcsi-business")),
    CAL_TASK_NOT_EXIST(1001202L,new SITI18NParam("{0}，不存在，请检查数据后再重新操作。","HCSIErrInfoEnum_1202","sit-hcsi-business")),
    CAL_TASK_OTHER_OPERATION(1001203L,new SITI18NParam("{0}，当前社保计算任务正在被操作，请等待计算流程完成后再重新操作。","HCSIErrInfoEnum_1203","sit-hcsi-business")),
    /**
     * This message has two placeholders, {0} for the task and {1} for the operation name.
     * ALL_CAL_TASK_IS_EMPTY on the next line drops the task and keeps only the operation, as {0}.
     */
    CAL_TASK_IS_EMPTY(1001204L,new SITI18NParam("{0}：选中的社保任务权限范围内社保明细结果为空，不存在可{1}的社保明细数据。","HCSIErrInfoEnum_1204","sit-hcsi-business")),
    ALL_CAL_TASK_IS_EMPTY(1001205L,new SITI18NParam("选中的所有社保任务权限范国内社保明细结果均为空，不存在可{0}的社保明细数据。","HCSIErrInfoEnum_1205","sit-hcsi-business")),
    /**
     * The declaration-record block runs from 1001400 to 1001428. Its texts cover generating,
     * updating, locking, unlocking and discarding declaration records, plus the progress and
     * summary texts shown while those run.
     */
    DCL_RECORD_PERIOD_NOT_EXISTS(1001400L,new SITI18NParam("期间不存在。","HCSIErrInfoEnum_1400","sit-hcsi-business")),
    DCL_RECORD_COMPANY_NOT_EXISTS(1001401L,new SITI18NParam("非“已审核且可用”的参保单位不允许生成申报名单记录。","HCSIErrInfoEnum_1401","sit-hcsi-business")),
    DCL_RECORD_DCL_RULE_NOT_EXISTS(1001402L,new SITI18NParam("{0}：参保单位未维护已审核可用的申报名单规则，无法生成申报名单记录。","HCSIErrInfoEnum_1402","sit-hcsi-business")),
    DCL_RECORD_IS_LOCKED(1001403L,new SITI18NParam("{0}：在本期间的全部申报名单记录均为 “已锁定”状态，不允许重复生成。","HCSIErrInfoEnum_1403","sit-hcsi-business")),
    /**
     * The PART variant says companies without a linked standard were filtered out and the run
     * continued. The ALL variant on the next line has no placeholder and is the message for when
     * no company remains. DCL_RECORD_STANDARD_NOT_EXISTS further down names a single company
     * through {0}.
     */
    DCL_RECORD_STANDARD_PART_NOT_EXISTS(1001404L,new SITI18NParam("若参保单位未关联参保标准，则无法生成申报名单记录，已自动过滤不符合条件的参保单位。","HCSIErrInfoEnum_1404","sit-hcsi-business")),
    DCL_RECORD_STANDARD_ALL_NOT_EXISTS(1001405L,new SITI18NParam("参保单位未关联参保标准，无法生成申报名单记录。","HCSIErrInfoEnum_1405","sit-hcsi-business")),
    /**
     * Three placeholders, in order: {0} is the record code, {1} is the operation in progress and
     * {2} is the refused operation. Arguments must be passed to getErrInfo(Object...) in exactly
     * that order.
     */
    DCL_RECORD_LOCKED(1001406L,new SITI18NParam("编码为{0}的申报记录：正在{1}中，不能进行{2}操作。","HCSIErrInfoEnum_1406","sit-hcsi-business")),
    DCL_RECORD_NAME_REPEATED(1001407L,new SITI18NParam("名称为“{0}”的申报记录已经存在，无法生成申报名单记录。","HCSIErrInfoEnum_1407","sit-hcsi-business")),
    DCL_RECORD_ADD_ERROR(1001408L,new SITI18NParam("社保申报记录新增失败，请联系管理员。","HCSIErrInfoEnum_1408","sit-hcsi-business")),
    DCL_RECORD_UPDATE_ERROR(1001409L,new SITI18NParam("名称为“{0}”的社保申报记录更新失败，请联系管理员。","HCSIErrInfoEnum_1409","sit-hcsi-business")),
    /**
     * Four placeholders, in order: the total count, the operation name, the success count and the
     * failure count. For example, getErrInfo(10, "标记申报", 8, 2) yields 共10条数据，标记申报成功8条，失败2条.
     */
    DCL_RECORD_COMMON_SUM_ERROR(1001410L,new SITI18NParam("共{0}条数据，{1}成功{2}条，失败{3}条","HCSIErrInfoEnum_1410","sit-hcsi-business")),
    DCL_RECORD_CONFIRM_TO_DELETE_ABANDONMENT_DATA(1001411L,new SITI18NParam("废弃后数据将不可恢复，是否继续？","HCSIErrInfoEnum_1411","sit-hcsi-business")),
    DCL_RECORD_UPDATE_PERSON_PROGRESS(1001412L,new SITI18NParam("更新申报名单","HCSIErrInfoEnum_1412","sit-hcsi-business")),
    /**
     * The text ends with a full-width colon and has no placeholder, so any list of files is added
     * by the caller after the returned string. The next two constants are the labels 不再提醒 and 查看详情
     * that go with it.
     */
    DCL_RECORD_FILE_STD_ERROR(1001413L,new SITI18NParam("申报名单记录中存在社保档案关联的参保标准与其所在参保单位关联的参保标准不一致的情况，可能影响申报名单的准确性，请检查并处理异常档案后执行更新名单操作：","HCSIErrInfoEnum_1413","sit-hcsi-business")),
    DCL_RECORD_FILE_STD_ERROR_CLEAR(1001414L,new SITI18NParam("不再提醒","HCSIErrInfoEnum_1414","sit-hcsi-business")),
    DCL_RECORD_FILE_STD_ERROR_DETAIL(1001415L,new SITI18NParam("查看详情","HCSIErrInfoEnum_1415","sit-hcsi-business")),
    DCL_RECORD_PROGRESS_TITLE(1001416L,new SITI18NParam("生成申报名单记录","HCSIErrInfoEnum_1416","sit-hcsi-business")),
    DCL_RECORD_PROGRESS_TIPS(1001417L,new SITI18NParam("生成中（{0}%）","HCSIErrInfoEnum_1417","sit-hcsi-business")),
    /**
     * The lock and unlock conditions are checked by code elsewhere; these constants hold only the
     * refusal texts. Their conditions must stay in step with those checks so the message tells the
     * user the real rule.
     */
    DCL_RECORD_LOCK_CHECKED_ERROR(1001418L,new SITI18NParam("只有名单申报记录的“锁定状态=未锁定”且“申报状态=已申报/空”的数据才能锁定。","HCSIErrInfoEnum_1418","sit-hcsi-business")),
    DCL_RECORD_UNLOCK_CHECKED_ERROR(1001419L,new SITI18NParam("只有锁定状态为已锁定的数据才能撤销锁定。","HCSIErrInfoEnum_1419","sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_1(1001420L,new SITI18NParam("申报名单记录已锁定，不允许废弃。","HCSIErrInfoEnum_1420","sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_2(1001421L,new SITI18NParam("只有无申报名单或申报名单全部为“未申报”的记录才能废弃。","HCSIErrInfoEnum_1421","sit-hcsi-business")),
    /**
     * {0} is the record name and the suffix is fixed. For example, a record named A becomes A-已废弃.
     */
    DCL_RECORD_DISCARD_NAME(1001422L,new SITI18NParam("{0}-已废弃","HCSIErrInfoEnum_1422","sit-hcsi-business")),
    DCL_RECORD_EXIST_OTHER_DCL_RULE(1001423L,new SITI18NParam("{0}：参保单位在该期间已使用其他申报名单规则生成申报名单，不允许更换参保单位的申报名单规则后重复生成，请将已有申报名单记录废弃后再试。","HCSIErrInfoEnum_1423","sit-hcsi-business")),
    /**
     * Two counts: {0} is the number of insured companies processed and {1} is how many of them
     * failed. Unlike DCL_RECORD_COMMON_SUM_ERROR, this text has no operation name and no success
     * count.
     */
    DCL_RECORD_COMPANY_SUM_ERROR(1001424L,new SITI18NParam("共{0}个参保单位，{1}个参保单位生成失败","HCSIErrInfoEnum_1424","sit-hcsi-business")),
    DCL_RECORD_STANDARD_NOT_EXISTS(1001425L,new SITI18NParam("{0}：参保单位未关联参保标准，无法生成申报名单记录。","HCSIErrInfoEnum_1425","sit-hcsi-business")),
    DCL_RECORD_WITHOUT_FILE_EXP_EXPORT_PERM(1001426L,new SITI18NParam("当前用户无社保申报名单记录的引出权限，请联系管理员。","HCSIErrInfoEnum_1426","sit-hcsi-business")),
    DCL_RECORD_DISCARD_CHECKED_ERROR_3(1001427L,new SITI18NParam("申报名单记录已为废弃状态。","HCSIErrInfoEnum_1427","sit-hcsi-business")),
    /**
     * This is the last constant, and the semicolon on the next line ends the constant list. To add
     * a constant after it, put a comma after this one and keep the semicolon last.
     */
    DCL_RECORD_ERROR_CLEAR(1001428L,new SITI18NParam("暂无异常名单。","HCSIErrInfoEnum_1428","sit-hcsi-business"))
    ;
    /**
     * The code is stored boxed but only ever leaves the enum as a decimal string through
     * getErrCode. Each constant passes a literal, so it is never null here.
     */
    private final Long errCode;
    /**
     * Holds the default text, resource key and resource project that all three text getters read.
     * The two getErrInfo overloads delegate to it, and getErrInfoLocaleString reads its three
     * parts.
     */
    private final SITI18NParam errInfo;

    /**
     * Enum constructors are implicitly private, so only the constants above create instances.
     * Neither argument is checked; every constant passes non-null literals.
     */
    HCSIErrInfoEnum(Long errCode, SITI18NParam errInfo) {
        this.errCode = errCode;
        this.errInfo = errInfo;
    }

    /**
     * A call with no arguments resolves to this overload rather than the varargs one, because Java
     * chooses a non-varargs method before trying varargs. For constants whose text contains {0} or
     * {1}, call getErrInfo(Object...) with the values instead.
     */
    public String getErrInfo() {
        return errInfo.loadKDString();
    }

    /**
     * This reads the same three parts as getErrInfo but hands them to ResManager.getLocaleString.
     * It returns a LocaleString object instead of a single formatted string, and placeholders are
     * not filled.
     */
    public LocaleString getErrInfoLocaleString(){
        return ResManager.getLocaleString(
                errInfo.getDescription(),
                errInfo.getResourceID(),
                errInfo.getSystemType());
    }

    /**
     * Arguments are handed to loadKDString in the order given and match the numbered placeholders,
     * {0} first. For example, COMMON_OPERATE_FAILED.getErrInfo("引出") targets {0}失败 with 引出 in
     * place of {0}.
     */
    public String getErrInfo(Object... params) {
        return errInfo.loadKDString(params);
    }

    /**
     * String.valueOf on the Long gives its plain decimal digits, so 1000203L becomes "1000203".
     * This string form is what both static lookups compare.
     */
    public String getErrCode() {
        return String.valueOf(errCode);
    }

    /**
     * Each call streams values() in declaration order and collects into a new map keyed by
     * getErrCode. The merge function keeps the earlier constant if two share a code. Callers that
     * look up often should hold on to the returned map rather than rebuild it per lookup.
     */
    public static Map<String,HCSIErrInfoEnum> getSocInsuranceErrInfoMap() {
        return Arrays.stream(HCSIErrInfoEnum.values()).collect(Collectors.toMap(
                HCSIErrInfoEnum::getErrCode, hcsiErrInfoEnum -> hcsiErrInfoEnum, (oldVal, newVal) -> oldVal));
    }

    /**
      * 根据code获取对应枚举
      */
     public static HCSIErrInfoEnum getErrInfoEnumBy(String errorCode){
        // This performs a linear scan comparing errorCode with each constant's getErrCode string,
        // so the argument must be in that exact decimal form; "1000404" finds
        // EXISTS_TASK_FOR_PERIOD_AND_COMPANY. When nothing matches, orElse returns null and
        // callers must check for it. Because every code in the list is distinct, findAny can match
        // only one constant.
        return Arrays.stream(HCSIErrInfoEnum.values()).filter(hcsiErrInfoEnum -> HRStringUtils.equals(errorCode, hcsiErrInfoEnum.getErrCode())).findAny().orElse(null);
     }

    /**
     * Printing a constant or joining it into a string gives whatever SITI18NParam.toString
     * produces, not the constant name. Enum.valueOf and name() still use the Java identifier.
     */
    @Override
    public String toString() {
        return errInfo.toString();
    }
}
