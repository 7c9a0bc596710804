/*
 * Groups the string codes stored in the status and type fields of social insurance calculation:
 * task status, insurance status, per-person calculation status, report generation status, push
 * status and push type, calculation type and log level. The codes are plain strings, so callers
 * compare them with string equality, not as numbers.
 */
package kd.sit.hcsi.common.constants;

/**
 * One code can mean different things in different groups. For example, "0" is calculating as a
 * task status, generated as a calculation status and calculating as a generation status, so a
 * value must be checked against the group that matches its field. The CALSTATUS_* codes equal the
 * CalPersonStatusEnum codes.
 */
public class SinsurCalConstants {

    // 任务状态

    /**
     * 任务状态-计算中
     */
    public static final String TASKSTATUS_CALCULATING = "0";
    /**
     * 任务状态-已停止
     */
    public static final String TASKSTATUS_SHUTDOWN = "1";
    /**
     * 任务状态-已审核
     */
    public static final String TASKSTATUS_AUDITED = "2";

    // 社保状态

    /**
     * 社保状态-正常
     */
    public static final String SINSURSTATUS_NORMAL = "normal";
    /**
     * 社保状态-封存
     */
    public static final String SINSURSTATUS_SEAL = "seal";

    // 计算状态

    /**
     * 计算状态-已生成
     */
    public static final String CALSTATUS_GENERATED = "0";
    /**
     * 计算状态-失败
     */
    public static final String CALSTATUS_FAIL = "1";
    /**
     * 计算状态-已审核
     */
    public static final String CALSTATUS_AUDITED = "2";

    // 生成状态

    /**
     * 报表生成状态-生成中
     */
    public static final String GENSTATUS_CALCULATING = "0";
    /**
     * 报表生成状态-已生成
     */
    public static final String GENSTATUS_CALCULATED = "1";

    // 推送状态

    /**
     * 推送状态-未推送
     */
    public static final String PUSHSTATUS_NOTPUSH = "notpush";
    /**
     * 推送状态-推送中
     */
    public static final String PUSHSTATUS_PUSHING = "pushing";
    /**
     * 推送状态-已推送
     */
    public static final String PUSHSTATUS_PUSHED = "pushed";
    /**
     * 推送状态-撤回中
     */
    public static final String PUSHSTATUS_RECALLING = "recalling";

    // 推送类型

    /**
     * 推送类型-推送
     */
    public static final String PUSH_TYPE_PUSH = "1";
    /**
     * 推送类型-撤回
     */
    public static final String PUSH_TYPE_RECALL = "2";

    // 计算类型

    /**
     * 计算类型-通过接口增量计算
     */
    public static final String CAL_TYPE_ADD_FOR_RPC = "1";
    /**
     * 计算类型-通过页面增量计算
     */
    public static final String CAL_TYPE_ADD_FOR_VIEW = "2";
    /**
     * 计算类型-通过接口更新人员计算
     */
    public static final String CAL_TYPE_UPDATE_FOR_RPC = "3";
    /**
     * 计算类型-通过页面更新人员计算
     */
    public static final String CAL_TYPE_UPDATE_FOR_VIEW = "4";
    /**
     * 计算类型-既增量又更新人员
     */
    public static final String CAL_TYPE_ADD_AND_UPDATE = "5";

    // 日志级别

    /**
     * 日志级别-错误
     */
    public static final String ERROR_LEVEL_ERROR = "error";
    /**
     * 日志级别-提示
     */
    public static final String ERROR_LEVEL_TIPS = "tips";
}
