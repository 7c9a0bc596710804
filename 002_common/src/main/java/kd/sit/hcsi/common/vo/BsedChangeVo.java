/*
 * Serializable pair of strings, a previous effective date and a change type, whose setters return
 * the instance for chaining.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;

/**
 * <p>基本信息变动实体类</p>
 */
public class BsedChangeVo implements Serializable {

    private static final long serialVersionUID = -2455733468009873167L;
    /**
     * The date is kept as text; nothing here parses or checks its format.
     */
    private String oldBredTime;
    private String changeType;

    /**
     * 获取原生效日期
     */
    public String getOldBredTime() {
        return oldBredTime;
    }

    public BsedChangeVo setOldBredTime(String oldBredTime) {
        this.oldBredTime = oldBredTime;
        return this;
    }

    /**
     * 获取变动类型
     */
    public String getChangeType() {
        return changeType;
    }

    public BsedChangeVo setChangeType(String changeType) {
        this.changeType = changeType;
        return this;
    }
}
