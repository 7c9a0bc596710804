// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.helper.listpage;

import java.io.Serializable;

import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/** A list column as exported: field key, caption, value type, display format, scale and order. */
public class ColumnEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String listFieldKey;
    private String listFieldName;
    private DataTypeEnum dataType = DataTypeEnum.STRING;
    private String displayFormatString;
    private Integer scale;
    private Boolean comboListColumn = Boolean.FALSE;
    private int seq;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public void setListFieldName(String listFieldName) {
        this.listFieldName = listFieldName;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    /** Whether the column shows a combo (or boolean) field, whose values are exported as their captions. */
    public Boolean getComboListColumn() {
        return comboListColumn;
    }

    public void setComboListColumn(Boolean comboListColumn) {
        this.comboListColumn = comboListColumn;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public ColumnEntity clone() {
        try {
            return (ColumnEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
