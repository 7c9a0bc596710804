// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;

/** Reads the scheduler's task runs. */
public class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** The task run of this id, or null when the scheduler has none. */
    public static TaskInfo queryTask(String taskId) {
        return new ScheduleManager().getTask(taskId);
    }
}
