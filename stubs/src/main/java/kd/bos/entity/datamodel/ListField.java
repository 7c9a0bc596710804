// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** A field of a list query (used to name the fields a list sums). */
public class ListField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String listFieldKey;
    private String fieldName;
    private int summary;

    public ListField() {
    }

    public ListField(String key) {
        this.key = key;
        this.listFieldKey = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** 0: not summed; 1: summed. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
