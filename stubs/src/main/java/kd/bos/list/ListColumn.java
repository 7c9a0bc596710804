// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** A plain list column: key, caption, the list field it shows, its field name, order, position, fixed flag. */
public class ListColumn extends Control implements IListColumn {

    private LocaleString caption;
    private String listFieldKey;
    private String fieldName;
    private String order;
    private boolean fixed;
    private int seq;
    private boolean visible = true;
    private String textAlign;

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /** "left", "center" or "right". */
    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
