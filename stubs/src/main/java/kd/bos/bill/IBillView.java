// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** An edit page of one bill/base data record, with its bill status. */
public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
