/*
 * Serializable holder that groups a standard id (sinSurStdId) and a file id (sinSurFileId) with a
 * date range and a map of FileSinSurBaseVo entries keyed by Long. Plain getters and setters store
 * and return the values as given.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * <p>分组辅助类</p>
 */
public class FileSinSurStdVo implements Serializable {

    private static final long serialVersionUID = -6918839774552611925L;

    private Date bsed;

    private Date bsled;

    private Long sinSurStdId;

    private Long sinSurFileId;

    /**
     * Has no access modifier, so other classes in this package can read or replace the map
     * directly, bypassing the accessors.
     */
    Map<Long, FileSinSurBaseVo> fileSinSurBaseVos;

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }


    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
    }

    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public void setSinSurFileId(Long sinSurFileId) {
        this.sinSurFileId = sinSurFileId;
    }

    public Map<Long, FileSinSurBaseVo> getFileSinSurBaseVos() {
        return fileSinSurBaseVos;
    }

    public void setFileSinSurBaseVos(Map<Long, FileSinSurBaseVo> fileSinSurBaseVos) {
        this.fileSinSurBaseVos = fileSinSurBaseVos;
    }
}
