// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.report.filter;

import kd.bos.form.container.Container;

/** The filter panel of a report form; collapsed or expanded. */
public class ReportFilter extends Container {

    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
