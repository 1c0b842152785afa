/*
 * Shows the outcome of a background generation operation on a form view: a success notification,
 * or an error notification listing the failure messages.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 后台生成类操作的结果提示
 */
public class CronGenerateHelper {

    /**
     * 成功时提示结果信息，失败时列出错误信息
     */
    public static void showMessage(IFormView view, OperationResult result) {
        // On success, an empty or null message is replaced by the localized default "operation
        // succeeded" text.
        if (result.isSuccess()) {
            String message = result.getMessage();
            view.showSuccessNotification(message == null || message.isEmpty()
                    ? ResManager.loadKDString("操作成功。", "CronGenerateHelper_0", "tmc-fpm-formplugin", new Object[0]) : message);
            return;
        }
        // Every error and validation entry adds one line. If there are none, the result's own
        // message is used instead. If that is also null, the notification shows an empty text.
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        if (errors.isEmpty() && result.getMessage() != null) {
            errors.add(result.getMessage());
        }
        view.showErrorNotification(String.join("\n", errors));
    }
}
