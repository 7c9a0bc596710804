/*
 * Collects the string keys of the calculation task operations, return-data keys, a cache key
 * pattern, a period type id, a permission id and item type codes. Several operation keys carry the
 * same strings as SocialOperationEnum entries, for example "donothing_audit" for OP_AUDIT, so the
 * two can be matched by key. Item type codes and sum-item detail codes both use "1" and "2", so a
 * code is only meaningful together with the field it came from.
 */
package kd.sit.hcsi.common.constants;

/**
 * LOG_WITH_TASKS_CACHE_KEY is a format pattern, not a key by itself: String.format with task id 42
 * gives "log_with_tasks_cache_42", so each task gets its own cache entry.
 */
public class SocialInsuranceConstants {

    /**
     * The private constructor keeps the class from being instantiated, since all members are
     * static.
     */
    private SocialInsuranceConstants() {
    }

    /**
     * 发起计算
     */
    public static final String DONOTHING_LAUNCHCAL = "donothing_launchcal";
    /**
     * 更新人员并计算
     */
    public static final String DONOTHING_UPDATECAL = "donothing_updatecal";
    /**
     * 查看计算报告
     */
    public static final String DONOTHING_VIEWCALREPORT = "donothing_viewcalreport";
    /**
     * 审核
     */
    public static final String DONOTHING_AUDIT = "donothing_audit";
    /**
     * 反审核
     */
    public static final String DONOTHING_UNAUDIT = "donothing_unaudit";
    /**
     * 推送
     */
    public static final String DONOTHING_PUSH = "donothing_push";
    /**
     * 撤回推送
     */
    public static final String DONOTHING_UNPUSH = "donothing_unpush";

    /**
     * 关闭
     */
    public static final String DONOTHING_CLOSE = "donothing_close";
    /**
     * 撤销关闭
     */
    public static final String DONOTHING_CANCEL = "donothing_cancel";
    /**
     * 删除任务
     */
    public static final String DONOTHING_DELETE_TASK = "donothing_deletetask";
    /**
     * 导出明细
     */
    public static final String DONOTHING_EXPORTDETAIL = "donothing_exportdetail";
    /**
     * 调整明细
     */
    public static final String DONOTHING_ADJUSTDETAIL = "donothing_adjustdetail";
    /**
     * 导入明细
     */
    public static final String DONOTHING_IMPORTDETAIL = "donothing_importdetail";
    /**
     * 查看调整
     */
    public static final String DONOTHING_VIEWADJUST = "donothing_viewadjust";
    /**
     * 列表删除人员
     */
    public static final String DONOTHING_DELETE = "donothing_delete";
    /**
     * 查看推送日志
     */
    public static final String DONOTHING_VIEWPUSHLOG = "donothing_viewpushlog";

    /**
     * 社保计算月的名称
     */
    public static final String RETURN_DATA_KEY_SINSURPERIOD = "sinsurperiod";
    /**
     * 社保主体
     */
    public static final String RETURN_DATA_KEY_WELFAREPAYER = "welfarepayer";

    /**
     * 任务日志缓存KEY
     */
    public static final String LOG_WITH_TASKS_CACHE_KEY = "log_with_tasks_cache_%s";

    /**
     * 中国期间类型id
     */
    public static final long PERIOD_TYPE_ID_CHINA = 1010L;

    /**
     * 发起计算权限
     */
    public static final String PERMISSION_LAUNCH_CALCULATION = "2M770AGHBQTT";

    /**
     * 保险项目类型
     */
    public static final String INSURANCE_ITEM_TYPE = "1";
    /**
     * 保险合计项目类型
     */
    public static final String INSURANCE_SUM_ITEM_TYPE = "2";

    /**
     * 保险合计项列表明细
     */
    public static final String SUM_ITEM_LIST_TYPE = "1";

    /**
     * 保险合计项明细导出
     */
    public static final String SUM_ITEM_EXPORT_TYPE = "2";

    /**
     * 社保汇总中的福利类型
     */
    public static final String KEY_WELFARE_TYPE = "welfaretype";
}
