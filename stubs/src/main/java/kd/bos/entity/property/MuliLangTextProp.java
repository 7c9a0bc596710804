// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** A multi-language text field; its value may be a plain text or a {@link kd.bos.dataentity.entity.LocaleString}. */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name);
    }
}
