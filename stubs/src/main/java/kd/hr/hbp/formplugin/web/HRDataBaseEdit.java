// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

/** HR base of base-data edit plug-ins. */
public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
}
