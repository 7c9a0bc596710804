// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

/** A date-and-time field. */
public class DateTimeProp extends DateProp {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }
}
