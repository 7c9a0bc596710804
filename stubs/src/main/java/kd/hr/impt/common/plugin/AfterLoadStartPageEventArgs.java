// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.impt.common.plugin;

import kd.hr.hies.common.dto.AbstractEventArgs;

/** Raised after the import start page is loaded; {@link #getPageId()} is the page it was opened from. */
public class AfterLoadStartPageEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterLoadStartPageEventArgs(String pageId, String extParams) {
        super(pageId, extParams);
    }
}
