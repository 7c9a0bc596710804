// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised after the template check with the file's fields per entity; a plug-in may reject it. */
public class AfterTemplateValidateEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private Map<String, Collection<String>> entityFields = new LinkedHashMap<>();
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String pageId, String extParams, Map<String, Collection<String>> entityFields) {
        super(pageId, extParams);
        this.entityFields = entityFields;
    }

    /** Entity number -> the field keys found in the file, in column order (repeats kept). */
    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /** A non-empty message rejects the template. */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
