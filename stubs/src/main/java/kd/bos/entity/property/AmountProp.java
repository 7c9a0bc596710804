// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** An amount field: a decimal whose precision follows the currency held by another field. */
public class AmountProp extends DecimalProp {

    private String controlPropName;

    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }

    /** Key of the currency field that governs this amount. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
