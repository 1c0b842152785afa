// Stand-in for the sibling module's operation helper (kd.tmc.fbp): runs an entity operation with the host's default work.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Operations;
import kd.bos.runner.Out;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        Operations.run(operateKey, entityName, objects, result);
        Out.line("operate " + operateKey + " " + entityName + " " + result);
        return result;
    }

    /** The operation on the stored objects with these ids. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }
}
