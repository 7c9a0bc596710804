// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.bill;

/** Status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
