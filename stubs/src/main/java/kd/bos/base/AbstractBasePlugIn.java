// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of base-data edit plug-ins (a base data page is a bill page, see {@link AbstractBillPlugIn}). */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
