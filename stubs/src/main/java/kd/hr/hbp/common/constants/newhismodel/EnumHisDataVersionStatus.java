// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.constants.newhismodel;

/**
 * Values of a history-model entity's "datastatus" field. The module reads "0", "1" and "2" as
 * the effective versions, excludes "-2", and lets selectors show "-3" alongside the three.
 */
public enum EnumHisDataVersionStatus {

    TO_BE_EFFECT("0"),
    EFFECTING("1"),
    INVALIDED("2"),
    DELETED("-3");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
