package kd.sit.hcsi.business.declare.service.cal;

/**
 * 申报方式计算策略
 **/

public interface IDclService {
    /**
     *更新申报信息表
     * @return 是否需要确认
     */
    boolean updateDclRecord();

    /**
     * 申报更新前的基础数据校验
     */
    void checkDataForBase();

    /**
     * 申报更新的准备工作
     */
    void prepareUpdateDcl();

    /**
     * 推送申报的缓存数据
     */
    void pushData();

    /**
     * 打开申报的进度调度表
     */
    void openProgressForm();

    /**
     * 是否需要让用户做确定操作
     * @return true 需要确认
     */
    boolean needConfirm();

}
