/*
 * Copies three referenced values (the insurance file version number, the employee's person name
 * and the employee number) into the flat fields on every hcsi_calperson record. It saves all
 * records in one call, then disables the scheduled job and schedule that ran it, so the fill-in
 * happens once.
 */
package kd.sit.hcsi.business.task;

import java.util.Map;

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

public class SinsurCalPersonFieldDataUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");

        String props = "sinsurfilev.number,employee.person.name,employee.empnumber,namedb,filenumberdb,empnumberdb";
        // A constant-true condition, 1 = 1, so the query returns every record with no restriction.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        DynamicObject[] calPersonDys = calPersonHelper.query(props, filter.toArray());
        for (DynamicObject calPersonDy : calPersonDys) {
            calPersonDy.set("filenumberdb", calPersonDy.get("sinsurfilev.number"));
            calPersonDy.set("namedb", calPersonDy.get("employee.person.name"));
            calPersonDy.set("empnumberdb", calPersonDy.get("employee.empnumber"));
        }

        calPersonHelper.save(calPersonDys);

        ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // The job and schedule come from the task record looked up by this task's own id;
        // disabling both stops the scheduler from starting this task again.
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
