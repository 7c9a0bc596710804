// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** A single-line (varchar) text field. */
public class VarcharProp extends TextProp {

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
