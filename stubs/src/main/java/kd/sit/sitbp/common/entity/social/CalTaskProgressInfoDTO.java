// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;

/**
 * Progress of a batch of calculation (or declaration) tasks, kept in the app cache for the
 * progress page: task count, items in total / succeeded / failed, status and times.
 */
public class CalTaskProgressInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int taskNum;
    private int total;
    private int success;
    private int fail;
    private int status;
    private Date startTime;
    private Date endTime;

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    /** The status the module sets: 1 while running, 2 when finished. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
