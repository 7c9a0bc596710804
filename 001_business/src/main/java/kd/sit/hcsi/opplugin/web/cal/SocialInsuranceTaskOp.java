package kd.sit.hcsi.opplugin.web.cal;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;

/**
 * 社保计算任务：关闭（donothing_close）、撤销关闭（donothing_cancel）、删除任务（donothing_deletetask）。
 * The task list confirms and locks the tasks; the checks and the work are here. A closed task (taskstatus "1")
 * is refused by the calculation; cancel opens it again ("0"); delete removes the tasks with their persons.
 */
public class SocialInsuranceTaskOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceTaskOp.class);

    /**
     * The task list skips the validators (ignoreValidation): the checks are made here, a refused task leaves the
     * operation with its message.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only close is checked here; cancel and delete run with no check in this plugin.
        if (!SocialOperationEnum.OP_CLOSE.getOperationKey().equals(e.getOperationKey())) {
            return;
        }
        // 已关闭的任务不能再关闭
        for (DynamicObject task : e.getDataEntities()) {
            // "1" is the closed status that close writes below. An already closed task gets one
            // message naming its number, and the other tasks are still checked.
            if ("1".equals(task.getString("taskstatus"))) {
                getOperationResult().addErrorInfo(new OperateErrorInfo(task.getPkValue(), MessageFormat.format(ResManager.loadKDString(
                        "{0}：社保任务已关闭，不能进行{1}操作。", "SocialInsuranceCalService_20", "sit-hcsi-business", new Object[0]),
                        task.getString("number"), SocialOperationEnum.OP_CLOSE.getOperationName())));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] tasks = e.getDataEntities();
        // The ids are collected once. Delete uses them for both the persons and the tasks, and the
        // log line shows them.
        List<Long> taskIds = Arrays.stream(tasks).map(task -> task.getLong("id")).collect(Collectors.toList());
        LOGGER.info("SocialInsuranceTaskOp: {} on tasks {}", e.getOperationKey(), taskIds);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        if (SocialOperationEnum.OP_DELETE_TASK.getOperationKey().equals(e.getOperationKey())) {
            // Persons are deleted before their tasks, matched by their sinsurtask reference, so
            // none is left pointing at a removed task.
            new HRBaseServiceHelper("hcsi_calperson").deleteByFilter(new QFilter("sinsurtask", "in", taskIds).toArray());
            taskHelper.delete(taskIds.toArray());
            return;
        }
        // Any key other than close and delete, which is cancel, reopens the task with "0".
        String taskStatus = SocialOperationEnum.OP_CLOSE.getOperationKey().equals(e.getOperationKey()) ? "1" : "0";
        for (DynamicObject task : tasks) {
            task.set("taskstatus", taskStatus);
        }
        // All tasks are written in one update after the status is set on each.
        taskHelper.update(tasks);
    }
}
