/*
 * Fills the org field of hcsi_sinsurtask records whose org is 0 or null with the organization of
 * each task's welfare payer from sitbs_welfarepayer, saves those tasks and disables its own
 * scheduled job and schedule. It builds two lookups in sequence: task id to welfare payer id, then
 * welfare payer id to org id. The payers are loaded in one query using the distinct payer ids.
 */
package kd.sit.hcsi.business.task;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SinsurTaskOrgIdUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        String selProps = "id,welfarepayer,welfarepayer.id,org";
        QFilter qFilter = new QFilter("org", QCP.equals, 0);
        qFilter.or("org", QCP.is_null, null);
        DynamicObject[] taskDys = taskHelper.query(selProps, qFilter.toArray());

        // When nothing needs filling, the task still disables itself before it returns.
        if (Objects.isNull(taskDys) || taskDys.length <= 0) {
            disableTask();
            return;
        }

        // 任务ID:福利发放实体ID
        Map<Long, Long> taskIdAndWelfarePayerId = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> taskDy.getLong("id"),
                taskDy -> taskDy.getLong("welfarepayer.id"),
                (a, b) -> b,
                () -> Maps.newHashMapWithExpectedSize(taskDys.length)));

        // The set drops repeated ids, so each payer is queried once even when many tasks share it.
        Set<Long> welfarePayerIds = new HashSet<>(taskIdAndWelfarePayerId.values());
        HRBaseServiceHelper welfarePayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject[] welfarePayerDys = welfarePayerHelper.query("org,org.id,id",
                new QFilter("id", QCP.in, welfarePayerIds).toArray());

        // 福利发放实体ID:组织ID
        Map<Long, Long> welfarePayerIdAdnOrgId = Arrays.stream(welfarePayerDys).collect(Collectors.toMap(
                welfarePayerDy -> welfarePayerDy.getLong("id"),
                welfarePayerDy -> welfarePayerDy.getLong("org.id"),
                (a, b) -> b,
                () -> Maps.newHashMapWithExpectedSize(welfarePayerDys.length)));

        for (DynamicObject taskDy : taskDys) {
            Long welfarePayerId = taskIdAndWelfarePayerId.get(taskDy.getLong("id"));
            if (welfarePayerId != null) {
                // If the payer's record was not returned by the query, get yields null and org is
                // set to null.
                taskDy.set("org", welfarePayerIdAdnOrgId.get(welfarePayerId));
            }
        }

        taskHelper.save(taskDys);

        disableTask();
    }

    private void disableTask() {
        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Both the job and the schedule are disabled; this runs on the empty path above and after
        // the save.
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
