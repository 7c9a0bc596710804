// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised after the import context is built; a plug-in may change the operation that saves rows. */
public class AfterInitContextArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private String submitOP;

    public AfterInitContextArgs(String pageId, String extParams, String submitOP) {
        super(pageId, extParams);
        this.submitOP = submitOP;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }
}
