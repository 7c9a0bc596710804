// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of report form plug-ins: the form events plus the query events the view side fires when the user runs the
 * report (verifyQuery may refuse the query; beforeQuery may adjust it).
 */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** Returns false to stop the query; true by default. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
