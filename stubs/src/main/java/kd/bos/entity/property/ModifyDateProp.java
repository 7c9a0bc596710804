// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** The last modification time of an entity, filled by the save. */
public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        super(name);
    }
}
