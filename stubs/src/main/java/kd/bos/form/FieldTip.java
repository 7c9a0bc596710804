// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import java.io.Serializable;

/** A tip shown next to a field (success or error mark plus text). */
public class FieldTip implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private boolean success;
    private String tip;

    public FieldTip() {
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
