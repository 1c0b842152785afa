/*
 * Holds a document-level mutex on fpm_approvedplanquota for an amount-evaluation page, keyed by
 * the record id passed in when the page opens. afterCreateNewData decodes the EvaluateAmtParam
 * JSON from the show parameter and sets its sum record id as the bill id before the parent runs.
 * doAction shows an OK-only confirm saying the page will close.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

/**
 * description: 单据级别互斥
 *
 */
@DynBillMutexLock(entityName = "fpm_approvedplanquota", lockId = "{billId}")
public class EvaluateAmtMutexPlugin extends AbstractTmcDynBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        // Pages opened with from=linkSearch return here, so they skip the parent's
        // afterCreateNewData and set no bill id.
        if (Objects.equals(from, "linkSearch")) {
            return;
        }
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtParam.class.getName());
        EvaluateAmtParam evaluateAmtParam = SerializationUtils.fromJsonString(jsonStr, EvaluateAmtParam.class);
        // Set before the super call so the bill id is already in place when the parent's handling
        // runs.
        this.setBillId(evaluateAmtParam.getSumRecordId().toString());
        super.afterCreateNewData(e);
    }

    @Override
    protected void doAction() {
        // The callback id mutxCallBack routes the user's OK reply back to this plugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("mutxCallBack", this);
        this.getView().showConfirm(ResManager.loadKDString("当前汇总编制单据中有单元格正在进行金额核定，页面将关闭。", "EvaluateAmtMutexPlugin_1", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.OK, confirmCallBacks);
    }

}
