// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** A large (multi-line) text field. */
public class LargeTextProp extends TextProp {

    public LargeTextProp() {
    }

    public LargeTextProp(String name) {
        super(name);
    }
}
