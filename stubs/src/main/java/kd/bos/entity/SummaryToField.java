// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity;

/** How a numeric field is summed in a list: the field it sums into and the kind of sum (1 = sum). */
public class SummaryToField {

    private String fieldId;
    private String fieldKey;
    private String fieldName;
    private int sumType;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSumType() {
        return sumType;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }
}
