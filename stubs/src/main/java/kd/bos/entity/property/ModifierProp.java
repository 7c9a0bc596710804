// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** The last modifier of an entity: a user reference (bos_user), filled by the save. */
public class ModifierProp extends BasedataProp {

    public ModifierProp() {
        setBaseEntityId("bos_user");
    }

    public ModifierProp(String name) {
        super(name, "bos_user");
    }
}
