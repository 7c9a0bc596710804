// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** A date field; its value is a java.util.Date (a number set is taken as epoch milliseconds). */
public class DateProp extends FieldProp {

    public DateProp() {
        setPropertyType(Date.class);
    }

    public DateProp(String name) {
        this();
        setName(name);
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
