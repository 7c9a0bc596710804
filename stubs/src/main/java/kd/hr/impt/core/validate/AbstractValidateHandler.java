// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/** A validator of the HR import pipeline: checks the bills read from the file, logging errors. */
public abstract class AbstractValidateHandler {

    /** When this validator runs (before/after the standard ones, or IGNORE). */
    public abstract ValidatorOrderEnum setValidatorRole();

    /** Checks {@code billDataList}, writing each bad bill's error to {@code log}. */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog log);
}
