// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.bill;

/** Status of a bill form. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
