// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A background job started from a form: its caption, the form that started it, and the parameters handed to the
 * job and to the forms that show its progress. A plain value holder.
 */
public class JobFormInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String caption;
    private String parentPageId;
    private String rootPageId;
    private Map<String, Object> params = new LinkedHashMap<String, Object>();

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new LinkedHashMap<String, Object>() : params;
    }
}
