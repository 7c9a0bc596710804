// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.schedule.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheduler, in memory for the whole JVM: the task runs the host started (by id) and the jobs and
 * schedules that were disabled. Every instance sees the same state.
 */
public class ScheduleManager {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<String, TaskInfo>();
    private static final Set<String> DISABLED_JOBS = ConcurrentHashMap.newKeySet();
    private static final Set<String> DISABLED_SCHEDULES = ConcurrentHashMap.newKeySet();

    /** Records a task run (the host does this before it runs a task). */
    public void registerTask(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    /** The task run of this id, or null. */
    public TaskInfo getTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public void disableJob(String jobId) {
        DISABLED_JOBS.add(jobId);
    }

    public void disableSchedule(String scheduleId) {
        DISABLED_SCHEDULES.add(scheduleId);
    }

    public boolean isJobEnabled(String jobId) {
        return !DISABLED_JOBS.contains(jobId);
    }

    public boolean isScheduleEnabled(String scheduleId) {
        return !DISABLED_SCHEDULES.contains(scheduleId);
    }
}
