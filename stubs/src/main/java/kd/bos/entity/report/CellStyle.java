// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.report;

import java.io.Serializable;

/** Style of one grid cell (row index + field key): fore/back colour. */
public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
