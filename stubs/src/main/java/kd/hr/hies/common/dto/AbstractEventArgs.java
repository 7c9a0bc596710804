// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * Base of the HR import/export event args: the page the import runs on and the plug-in's own
 * parameters, carried between stages as one string (the module uses a Base64-serialised map).
 */
public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private String extParams;

    protected AbstractEventArgs() {
    }

    protected AbstractEventArgs(String pageId, String extParams) {
        this.pageId = pageId;
        this.extParams = extParams;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
