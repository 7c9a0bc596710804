// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Who holds a data mutex lock: the entity and data id locked, the operation that took it, the
 * user (id as text) and when.
 */
public class MutexLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String dataId;

    private String opKey;

    private String userId;

    private Date lockTime;

    public MutexLockInfo() {
    }

    public MutexLockInfo(String entityNumber, String dataId, String opKey, String userId, Date lockTime) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.opKey = opKey;
        this.userId = userId;
        this.lockTime = lockTime;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    @Override
    public String toString() {
        return "MutexLockInfo{" + entityNumber + "/" + dataId + ", opKey=" + opKey + ", userId=" + userId + "}";
    }
}
