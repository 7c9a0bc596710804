// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill edit plug-ins: the form events of {@link AbstractFormPlugin}, fired by the view side on a bill
 * page (see {@link IBillView}).
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
