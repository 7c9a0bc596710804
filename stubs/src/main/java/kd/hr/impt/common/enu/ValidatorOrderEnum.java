// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.enu;

/** When a validator runs relative to the standard ones, or IGNORE to skip the slot. */
public enum ValidatorOrderEnum {
    BEFORE, AFTER, IGNORE
}
