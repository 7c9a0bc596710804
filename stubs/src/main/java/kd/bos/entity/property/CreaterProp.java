// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** The creator of an entity: a user reference (bos_user), filled by the save. */
public class CreaterProp extends BasedataProp {

    public CreaterProp() {
        setBaseEntityId("bos_user");
    }

    public CreaterProp(String name) {
        super(name, "bos_user");
    }
}
