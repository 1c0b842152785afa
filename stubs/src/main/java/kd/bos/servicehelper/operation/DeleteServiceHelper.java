// Stand-in for the host platform's delete service (kd.bos): removes the stored rows the filters select.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DeleteServiceHelper {

    /** @return the number of rows deleted */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().select(entityName, filters)) {
            if (Store.get().delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
