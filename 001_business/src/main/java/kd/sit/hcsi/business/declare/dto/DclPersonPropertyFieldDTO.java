/*
 * Serializable carrier for one property field of a declared person: its key, display name, type
 * descriptor, text value, a first key, a linked list of keys and insurance type names. It has
 * plain accessors only, so no method checks or derives a value. The getters return the stored
 * references, so callers share the lists.
 */
package kd.sit.hcsi.business.declare.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class DclPersonPropertyFieldDTO implements Serializable {

    private static final long serialVersionUID = -7381336066264496276L;
    private String fieldKey;
    private String fieldDisplayName;
    private FieldTypeProp fieldTypeProp;
    private String fieldValue;
    private String firstFieldKey;
    /**
     * Declared as LinkedList, so the setter accepts only that type and callers get its deque
     * methods.
     */
    private LinkedList<String> fieldKeyLinked;
    private List<String> insureTypeNames;

    /**
     * Leaves every field null for the setters to fill.
     */
    public DclPersonPropertyFieldDTO(){

    }

    /**
     * Sets only the key and display name; the type, value and key lists stay null.
     */
    public DclPersonPropertyFieldDTO(String fieldKey, String fieldDisplayName) {
        this.fieldKey = fieldKey;
        this.fieldDisplayName = fieldDisplayName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public void setFieldDisplayName(String fieldDisplayName) {
        this.fieldDisplayName = fieldDisplayName;
    }

    public FieldTypeProp getFieldTypeProp() {
        return fieldTypeProp;
    }

    public void setFieldTypeProp(FieldTypeProp fieldTypeProp) {
        this.fieldTypeProp = fieldTypeProp;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFirstFieldKey() {
        return firstFieldKey;
    }

    public void setFirstFieldKey(String firstFieldKey) {
        this.firstFieldKey = firstFieldKey;
    }

    public LinkedList<String> getFieldKeyLinked() {
        return fieldKeyLinked;
    }

    public void setFieldKeyLinked(LinkedList<String> fieldKeyLinked) {
        this.fieldKeyLinked = fieldKeyLinked;
    }

    public List<String> getInsureTypeNames() {
        return insureTypeNames;
    }

    public void setInsureTypeNames(List<String> insureTypeNames) {
        this.insureTypeNames = insureTypeNames;
    }

    /**
     * Static accessor for the serialization version id; it reads the constant and touches no
     * instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
