// Stand-in for the host platform's bill show parameter (kd.bos).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private OperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getBillStatus() {
        return billStatus == null ? getStatus() : billStatus;
    }

    public void setBillStatus(OperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus == null ? null : OperationStatus.valueOf(billStatus.name());
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " pkId=" + pkId);
    }
}
