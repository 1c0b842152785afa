// Stand-in for the sibling module's operation helper (kd.tmc.fbp): runs an entity operation with the host's default work.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] objects, OperateOption option) {
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, entityName, objects, option);
    }

    /** The operation on the stored objects with these ids. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }
}
