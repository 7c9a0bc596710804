// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.dynamic.grid;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

/** A text column of a run-time grid. */
public class TextFieldParamContainer extends EntryParamContainer {

    private int maxLength;
    private boolean fixed;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public DynamicProperty createProp() {
        return named(new TextProp());
    }
}
