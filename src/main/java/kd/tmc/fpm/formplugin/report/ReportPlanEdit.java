/*
 * Detail form for a plan report. On desktop, that is when the form id does not end in "_mob", it
 * opens fpm_reportplan in the current form after data binding. That form gets edit status, this
 * report's id and pageType "view". On mobile the page stays as it is. The "viewattach" operation
 * opens the linked attachment read-only in a modal form, choosing the desktop or mobile attachment
 * form by the same suffix test. If no attachment is linked, it shows a tip instead.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 计划报表详情插件
 */
public class ReportPlanEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "_mob" suffix of this form's id is the only test separating mobile from desktop
        // here.
        if (!this.getView().getFormShowParameter().getFormId().endsWith("_mob")) {
            //非移动端时在当前页面打开计划报表
            Object id = this.getModel().getValue("id");
            Object billNo = this.getModel().getValue("billno");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", id);
            showParameter.setCustomParam("pageType", "view");
            String customCaption = (String) this.getView().getFormShowParameter().getCustomParam("custom_caption");
            // A non-empty custom_caption parameter becomes the caption; otherwise the bill number
            // is used.
            if (EmptyUtil.isEmpty(customCaption)) {
                showParameter.setCaption(billNo.toString());
            } else {
                showParameter.setCaption(customCaption);
            }
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if (operateKey.equals("viewattach")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // A missing attachinfo yields a null pk, which the empty check below turns into the
            // tip.
            Object attachId = Optional.ofNullable(dataEntity.getDynamicObject("attachinfo")).map(DataEntityBase::getPkValue).orElse(null);
            if (EmptyUtil.isEmpty(attachId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表没有关联的附件。", "ReportPlanEdit_0", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            MobileBaseShowParameter showParameter = new MobileBaseShowParameter();
            showParameter.setPkId(attachId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The same form-id suffix test as in afterBindData picks the attachment form.
            if (!this.getView().getFormShowParameter().getFormId().endsWith("_mob")) {
                showParameter.setFormId("fpm_reportattachment");
            } else {
                showParameter.setFormId("fpm_reportattachment_mob");
            }
            // The linked report's pk and name are passed so the attachment form knows which report
            // it belongs to.
            showParameter.setCustomParam("linkreportid", dataEntity.getPkValue());
            showParameter.setCustomParam("linkreportname", dataEntity.getString("name"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_linkattach_close"));
            showParameter.setShowClose(false);
            this.getView().showForm(showParameter);
        }
    }
}
