// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.constants.newhismodel;

/**
 * "datastatus" values a history change works on, named by the version status before the change;
 * each value is the matching {@link EnumHisDataVersionStatus}.
 */
public enum EventOperateEnums {

    CHANGE_BEFORE_STATUS_TOBEEFFECT(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()),
    CHANGE_BEFORE_STATUS_EFFECTING(EnumHisDataVersionStatus.EFFECTING.getStatus()),
    CHANGE_BEFORE_STATUS_INVALIDED(EnumHisDataVersionStatus.INVALIDED.getStatus());

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
