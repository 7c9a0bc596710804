// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised when an import has finished (successfully or not). */
public class AfterImportCompleteArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private int successCount;
    private int failCount;

    public AfterImportCompleteArgs(String pageId, String extParams) {
        super(pageId, extParams);
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
