// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** HR base of base-data list plug-ins. */
public abstract class HRDataBaseList extends AbstractListPlugin {
}
