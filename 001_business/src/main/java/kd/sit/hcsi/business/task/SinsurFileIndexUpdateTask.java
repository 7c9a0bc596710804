/*
 * Rebuilds an index on the FBOID column of T_HCSI_SINSURFILE through raw SQL on the sit database
 * route, then disables its own scheduled job and schedule so it runs once. It first checks the
 * KSQL index catalog for an index named IDX_HSAS_SALARYFILE_FBOID on that table and drops it
 * through a stored procedure when found. It then creates IDX_HCSI_SINSURFILE_FBOID only when no
 * index of that name exists.
 */
package kd.sit.hcsi.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sit.sitbp.common.util.SITDbUtil;

/**
 * 重建社保档案索引的任务
 */
public class SinsurFileIndexUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        rebuildIndex();
    }

    /**
     * 重建索引（先删后建）
     */
    private void rebuildIndex() {
        // 查询索引是否存在
        String indexIsExists = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_HSAS_SALARYFILE_FBOID' AND KSQL_TABNAME = 'T_HCSI_SINSURFILE' ";
        List<Integer> ids = new ArrayList<>(16);
        // The callback adds one entry per matching catalog row; below, only whether the list is
        // non-empty is used to decide on the drop.
        SITDbUtil.query(new DBRoute("sit"), indexIsExists, new Object[0], rs -> {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            return ids;
        });
        if (ids.size() >= 1) {
            // 删除索引
            String dropIndex = " EXEC p_DropIdx 'IDX_HSAS_SALARYFILE_FBOID', 'T_HCSI_SINSURFILE' ";
            SITDbUtil.execute(new DBRoute("sit"), dropIndex, null);
        }

        // 创建索引
        String createIndex = " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_HCSI_SINSURFILE_FBOID') CREATE INDEX IDX_HCSI_SINSURFILE_FBOID ON T_HCSI_SINSURFILE ( FBOID ) ";
        SITDbUtil.execute(new DBRoute("sit"), createIndex, null);

        //禁用
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
