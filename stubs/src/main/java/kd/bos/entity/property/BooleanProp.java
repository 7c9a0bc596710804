// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A check-box field; unset it reads false; "1"/"true" and non-zero numbers set are true. */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }

    public BooleanProp(String name) {
        this();
        setName(name);
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
