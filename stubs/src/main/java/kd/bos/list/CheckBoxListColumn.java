// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.list;

/** A list column showing a check box field; the item show style (0 = text) says how it is drawn. */
public class CheckBoxListColumn extends ListColumn {

    private int checkBoxItemShowStyle;

    public void setCheckBoxItemShowStyle(int checkBoxItemShowStyle) {
        this.checkBoxItemShowStyle = checkBoxItemShowStyle;
    }
}
