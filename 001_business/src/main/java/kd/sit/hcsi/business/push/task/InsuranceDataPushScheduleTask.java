/*
 * Scheduled task that, on each run, hands all of its work to CalResultPushHelper.
 */
package kd.sit.hcsi.business.push.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sit.hcsi.business.push.CalResultPushHelper;

/**
 * 队列中失败数据调度任务
 */
public class InsuranceDataPushScheduleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(InsuranceDataPushScheduleTask.class);

    /**
     * Both the request context and the parameter map are ignored, so every run makes the same
     * single call to rePushFailedLog whatever the schedule passes in.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 处理未处理成功之前的结果
        CalResultPushHelper.rePushFailedLog();
    }
}
