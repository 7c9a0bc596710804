/*
 * Import validator placed in the IGNORE order slot; its validate method is empty, so it adds no
 * errors or log entries for any batch.
 */
package kd.sit.hcsi.formplugin.web.cal.adjust.imported;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class IgnoreDataRulePermValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<ImportBillData> dataList, ImportLog sumbitLog) {}

}
