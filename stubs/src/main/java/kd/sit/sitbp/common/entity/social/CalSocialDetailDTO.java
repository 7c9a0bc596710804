// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/** The calculation detail of one file in a task: task, report, file and file version ids. */
public class CalSocialDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sinsurTaskId;
    private Long reportId;
    private Long sinsurFileId;
    private Long sinsurFileVId;

    public Long getSinsurTaskId() {
        return sinsurTaskId;
    }

    public void setSinsurTaskId(Long sinsurTaskId) {
        this.sinsurTaskId = sinsurTaskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /** The business (bo) id of the file. */
    public Long getSinsurFileId() {
        return sinsurFileId;
    }

    public void setSinsurFileId(Long sinsurFileId) {
        this.sinsurFileId = sinsurFileId;
    }

    /** The id of the file version. */
    public Long getSinsurFileVId() {
        return sinsurFileVId;
    }

    public void setSinsurFileVId(Long sinsurFileVId) {
        this.sinsurFileVId = sinsurFileVId;
    }
}
