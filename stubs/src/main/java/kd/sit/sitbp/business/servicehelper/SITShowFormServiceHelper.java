// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/** Parameters of the forms the salary/insurance apps open for the user. */
public final class SITShowFormServiceHelper {

    /** The form listing an operation's messages. */
    public static final String OPERATION_RESULT_FORM = "bos_operationresult";

    private SITShowFormServiceHelper() {
    }

    /**
     * The modal operation-result form: caption = title, custom params "operationName",
     * "title" and "messages" (the messages, one a row).
     */
    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operationName", operationName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages == null ? new ArrayList<String>() : new ArrayList<>(messages));
        return parameter;
    }
}
