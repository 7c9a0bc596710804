// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.mvc.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/** The edit page of a base data (or bill) record. Loading a record goes through the host (issue 5). */
public class BaseView extends FormView implements IBillView {

    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    /** Loads the record with this primary key into the page (model and controls). */
    public void load(Object pkId) {
        throw new UnsupportedOperationException(VIEW_SIDE);
    }
}
