/*
 * Serializable selection for launching a calculation: one period id plus sets of welfare type ids
 * and payer ids, with USER_CONFIG_KEY as a shared string constant.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Set;

public class LaunchCalculateVo implements Serializable {
    private static final long serialVersionUID = 5385600855122303825L;

    public static final String USER_CONFIG_KEY = "LaunchCalculatePluginLastSelection";

    /**
     * 薪资核算期间值id
     */
    private long periodId;

    /**
     * 福利类别
     */
    private Set<Long> welfareTypes;

    /**
     * 缴纳机构
     */
    private Set<Long> welfarePayers;

    /**
     * Returns 0 when setPeriodId was never called, since the field is a primitive long; the two
     * Set getters return null in that case.
     */
    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }
}
