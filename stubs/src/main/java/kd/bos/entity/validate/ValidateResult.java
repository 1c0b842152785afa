// Stand-in for the host platform's validator result (kd.bos): one validator's errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResult {

    private String validatorKey;
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
