// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/** Collects the validators the operation plug-ins add to the operation. */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<AbstractValidator>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
