// Stand-in for the host platform's operation service (kd.bos): runs an operation's default work on stored bills.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Operations;
import kd.bos.runner.Out;
import kd.bos.runner.Store;

public class OperationServiceHelper {

    /** The operation on the objects given (e.g. new bills to save). */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
        // The option is not passed on, so its variables never reach the operation, as they do on
        // the platform.
        OperationResult result = new OperationResult();
        Operations.run(operateKey, entity, objects, result);
        Out.line("operate " + operateKey + " " + entity + " " + result);
        return result;
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Store.get().find(entity, id);
            if (row != null) {
                rows.add(row);
            }
        }
        OperationResult result = new OperationResult();
        Operations.run(operateKey, entity, rows.toArray(new DynamicObject[0]), result);
        Out.line("operate " + operateKey + " " + entity + " " + result);
        return result;
    }
}
