// Stand-in for the host platform's operation service (kd.bos): the default work of save, delete, submit, unsubmit, audit, unaudit, enable and disable on the store.
package kd.bos.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class Operations {

    /** Does the host's default work for the key on the objects; other keys do nothing. */
    public static void run(String operateKey, String entity, DynamicObject[] objects, OperationResult result) {
        for (DynamicObject obj : objects) {
            if (fail(operateKey, entity, obj, result)) {
                continue;
            }
            String status = null;
            switch (operateKey) {
                case "save":
                    break;
                case "delete":
                    Store.get().delete(obj.getDataEntityType().getName().isEmpty() ? entity : obj.getDataEntityType().getName(), obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
                case "submit":
                    status = "B";
                    break;
                case "unsubmit":
                    status = "A";
                    break;
                case "audit":
                    status = "C";
                    break;
                case "unaudit":
                    status = "A";
                    break;
                case "enable":
                    obj.set("enable", "1");
                    break;
                case "disable":
                    obj.set("enable", "0");
                    break;
                default:
                    push(operateKey, entity, obj, result);
                    linked(operateKey, entity, obj, result);
                    continue;
            }
            if (status != null) {
                obj.set("billstatus", status);
            }
            if (obj.getDataEntityType().getName().isEmpty()) {
                obj.getDataEntityType().setName(entity);
            }
            Store.get().save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        message(operateKey, entity, result);
    }

    /** The result's message: the errors reported, else the operation's name (from the metadata) and 成功. */
    private static void message(String operateKey, String entity, OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (kd.bos.entity.operate.result.IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            text.append(text.length() == 0 ? "" : "\n").append(error.getMessage());
        }
        for (java.util.Map<String, Object> op : Store.get().typeOf(entity).getOperations()) {
            if (text.length() == 0 && operateKey.equals(op.get("key")) && op.get("name") instanceof java.util.Map) {
                Object name = ((java.util.Map<?, ?>) op.get("name")).get(kd.bos.lang.Lang.get().toString());
                text.append(name == null ? "" : name);
            }
        }
        result.setMessage(result.isSuccess() ? (text.length() == 0 ? "操作" : text) + "成功" : text.toString());
    }

    /** An operation declared in the metadata with "fails" (a serialized filter) reports its "message" as an error for each object the filter selects, and leaves that object as it is. */
    private static boolean fail(String operateKey, String entity, DynamicObject obj, OperationResult result) {
        for (java.util.Map<String, Object> op : Store.get().typeOf(entity).getOperations()) {
            if (operateKey.equals(op.get("key")) && op.get("fails") != null && kd.bos.orm.query.QFilter.fromSerializedString((String) op.get("fails")).test(obj)) {
                result.addError(obj.getPkValue(), (String) op.get("message"));
                return true;
            }
        }
        return false;
    }

    /** An operation declared in the metadata with "push" (a conversion to another bill) makes one bill of that entity per object, its "link" field holding the object's id, and hands on the new bill's id as the bill number. */
    private static void push(String operateKey, String entity, DynamicObject obj, OperationResult result) {
        for (java.util.Map<String, Object> op : Store.get().typeOf(entity).getOperations()) {
            if (operateKey.equals(op.get("key")) && op.get("push") != null) {
                DynamicObject bill = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType((String) op.get("push")));
                bill.set((String) op.get("link"), obj.getPkValue());
                Store.get().save(bill);
                result.getSuccessPkIds().add(obj.getPkValue());
                result.getBillNos().put(String.valueOf(obj.getPkValue()), String.valueOf(bill.getPkValue()));
                if (op.get("param") != null) {
                    // the new bill's id goes back to the page as a custom show parameter
                    if (result.getInteractionContext() == null) {
                        result.setInteractionContext(new kd.bos.entity.operate.interaction.InteractionContext());
                    }
                    result.getInteractionContext().getCustShowParameter().put((String) op.get("param"), String.valueOf(bill.getPkValue()));
                }
            }
        }
    }

    /** An operation declared in the metadata with "linked" hands on, as the bill number, the id of the bill of that entity whose "link" field holds the object's id. */
    private static void linked(String operateKey, String entity, DynamicObject obj, OperationResult result) {
        for (java.util.Map<String, Object> op : Store.get().typeOf(entity).getOperations()) {
            if (operateKey.equals(op.get("key")) && op.get("linked") != null) {
                for (DynamicObject bill : Store.get().select((String) op.get("linked"), new kd.bos.orm.query.QFilter((String) op.get("link"), "=", obj.getPkValue()))) {
                    result.getBillNos().put(String.valueOf(obj.getPkValue()), String.valueOf(bill.getPkValue()));
                }
            }
        }
    }
}
