/*
 * Holds one serializable progress snapshot that a writer fills through the setters and a reader
 * gets back unchanged. There are no checks or derived values, so nothing here enforces any
 * relation between the counters and the totals.
 */
package kd.sit.hcsi.business.cal;

import java.io.Serializable;
import java.util.Date;

/**
 * 核算任务审核/反审核进度，存于应用缓存，供进度界面读取
 */
public class SocialTaskAuditProgressDTO implements Serializable {

    /**
     * Fixed so that cached instances still deserialize after rebuilds, as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -5340137215864703458L;

    /** 状态：1 进行中，2 完成 */
    private int status;

    /**
     * The getter returns this same Date object, not a copy, so a change to it is seen by every
     * holder of the DTO.
     */
    private Date startTime;

    private int taskNum;

    private int fileNum;

    private int success;

    private int fail;

    /**
     * Stored as given, null included; nothing here limits it to known values.
     */
    private String opKey;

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

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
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

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
