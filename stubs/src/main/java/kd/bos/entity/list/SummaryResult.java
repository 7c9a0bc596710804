// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.list;

import java.io.Serializable;

import kd.bos.entity.datamodel.NumberPrecision;

/** The total of one list column, shown in the list's summary row. */
public class SummaryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private Object value;
    private int summaryType;
    private NumberPrecision numberPrecision;

    /**
     * @param fieldKey    the column key the total belongs to
     * @param value       the total, or null when it comes with {@link #setNumberPrecision}
     * @param summaryType 1: sum
     */
    public SummaryResult(String fieldKey, Object value, int summaryType) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.summaryType = summaryType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The value if set, else the number precision's result. */
    public Object getValue() {
        if (value == null && numberPrecision != null) {
            return numberPrecision.getResult();
        }
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}
