// Stand-in for the host platform's bill data model (kd.bos): the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;

public interface BillModel extends IDataModel {
}
