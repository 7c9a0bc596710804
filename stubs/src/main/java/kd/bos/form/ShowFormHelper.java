// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters for the usual platform forms. */
public class ShowFormHelper {

    /** Form that shows a list as an F7 picker. */
    public static final String LIST_F7_FORM_ID = "bos_listf7";

    private ShowFormHelper() {
    }

    /** A modal list picker over the given bill form. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(LIST_F7_FORM_ID);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** As createShowListForm(billFormId, isMultiSelect); f7Style 0 is the plain list picker, the only one used. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(billFormId, isMultiSelect);
    }

    /**
     * As createShowListForm(billFormId, isMultiSelect, f7Style); isShowApproved asks the picker to list only
     * audited records, kept as custom parameter "isShowApproved" for the list side.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        ListShowParameter parameter = createShowListForm(billFormId, isMultiSelect, f7Style);
        parameter.setCustomParam("isShowApproved", isShowApproved);
        return parameter;
    }
}
