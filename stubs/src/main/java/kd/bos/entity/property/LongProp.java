// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A long-integer field (ids, counters); unset it reads 0, numbers and digit strings set are converted. */
public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    public LongProp(String name) {
        this();
        setName(name);
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }
}
