// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** The creation time of an entity, filled by the save. */
public class CreateDateProp extends DateTimeProp {

    public CreateDateProp() {
    }

    public CreateDateProp(String name) {
        super(name);
    }
}
