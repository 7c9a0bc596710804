// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Parameter to open a bill (or base data) edit form on one record: the primary key and the bill status. */
public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
