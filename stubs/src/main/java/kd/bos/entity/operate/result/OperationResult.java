// Stand-in for the host platform's operation result (kd.bos): success, the ids done and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();
    private kd.bos.entity.operate.interaction.InteractionContext interactionContext;
    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public kd.bos.entity.operate.interaction.InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(kd.bos.entity.operate.interaction.InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    /** Id to bill number of the bills the operation handled. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The error is an operation error and reaches the validate results as well. */
    public void addError(Object pk, String text) {
        success = false;
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }
        });
        kd.bos.entity.validate.ValidateResult validate = new kd.bos.entity.validate.ValidateResult();
        validate.getAllErrorInfo().add(errors.get(errors.size() - 1));
        validateResult.addValidateError("operation", validate);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(success ? "success" : "failed");
        if (!successPkIds.isEmpty()) {
            s.append(" ids=").append(successPkIds);
        }
        for (IOperateInfo e : errors) {
            s.append(" error=").append(e.getMessage());
        }
        return s.toString();
    }

    private boolean showMessage = true;

    /** Whether the host shows the operation's success message. */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
