/*
 * Edit form for auxiliary field settings. For a new record, it presets "bodysys" from the
 * body-system id that the parent list cached under "AUXILIARY_LIST_MODEL_CASH_KEY". When an
 * existing record is edited, it locks the fields that must not change.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 补充字段基础信息编辑
 */
public class AuxiliaryFieldsEdit extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String modelId = (String) parentView.getPageCache().get("AUXILIARY_LIST_MODEL_CASH_KEY");
            if (modelId == null) {
                return;
            }
            // A bracketed list such as "[101, 102]" is reduced to its first id, "101".
            if (modelId.contains("[")) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // A value that is not purely digits, such as a blank first item, is ignored, and
            // "bodysys" stays empty.
            if (!StringUtils.isNumeric(modelId)) {
                return;
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Number and usage type are always locked in edit mode; name and comment are locked as
        // well only when "enable" is "1".
        if (status == OperationStatus.EDIT) {
            String enable = (String) this.getModel().getValue("enable");
            //enable 为 "1" 时名称和备注不允许编辑
            if ("1".equals(enable)){
                this.getView().setEnable(false, new String[]{"name"});
                this.getView().setEnable(false, new String[]{"comment"});
            }
            this.getView().setEnable(false, new String[]{"number"});
            this.getView().setEnable(false, new String[]{"usetype"});
        }
    }
}
