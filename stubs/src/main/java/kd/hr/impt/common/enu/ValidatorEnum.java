// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.enu;

/** The validator slots of the HR import pipeline a plug-in can fill or replace. */
public enum ValidatorEnum {
    /** The data rule (data permission) check. */
    DATA_RULE_PERM_VALIDATOR,
    /** The plug-in's own check. */
    CUSTOM_VALIDATOR
}
