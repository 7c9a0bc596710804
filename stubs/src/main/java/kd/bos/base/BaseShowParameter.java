// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Parameter to open a base data edit form on one record. */
public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
