// Stand-in for the host platform's bill status (kd.bos): the status a bill form is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
