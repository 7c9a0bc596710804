// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

/** One column of a filter panel: the field it filters and its caption. */
public class FilterColumn {

    private String fieldName;
    private LocaleString caption;
    private Object defaultValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
