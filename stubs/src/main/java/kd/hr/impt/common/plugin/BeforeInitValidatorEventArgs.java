// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/** Raised before the import's validators are set up; a plug-in may fill or replace slots. */
public class BeforeInitValidatorEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    public BeforeInitValidatorEventArgs(String pageId, String extParams) {
        super(pageId, extParams);
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler validator) {
        validators.put(slot, validator);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
