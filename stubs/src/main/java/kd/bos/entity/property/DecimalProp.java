// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.SummaryToField;

/**
 * A decimal field. Its value is a BigDecimal (numbers set are converted); an unset field reads 0 unless it
 * allows null ({@link #setEnableNull}), then it reads null.
 */
public class DecimalProp extends FieldProp {

    private int precision;
    private int scale;
    private boolean zeroShow;
    private boolean enableNull;
    private SummaryToField summaryToField;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public DecimalProp(String name) {
        this();
        setName(name);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public SummaryToField getSummaryToField() {
        return summaryToField;
    }

    public void setSummaryToField(SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }

    @Override
    protected Object createDefaultValue(DynamicObject owner) {
        Object d = getDefaultValue();
        if (d != null) {
            return convertValue(owner, d);
        }
        return enableNull ? null : BigDecimal.ZERO;
    }

    @Override
    protected Object convertValue(DynamicObject owner, Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
