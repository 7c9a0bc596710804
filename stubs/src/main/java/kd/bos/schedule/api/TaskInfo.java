// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.schedule.api;

/** A run of a scheduled job: its id, the job it runs and the schedule that triggered it. */
public class TaskInfo {

    private String id;
    private String jobId;
    private String scheduleId;

    public TaskInfo() {
    }

    public TaskInfo(String id, String jobId, String scheduleId) {
        this.id = id;
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
