/*
 * Form plugin for an attachment record linked to a report. When the record is created, it hides
 * the confirm button if pageType marks a report-view page. In add-new status it also names the
 * record after the linked report. After a successful save it returns the new primary key to the
 * caller and closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fpm.common.enums.FpmPageShowType;

/**
 * 报表关联附件
 */
public class ReportAttachPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object reportId = fsp.getCustomParam("linkreportid");
        Object reportName = fsp.getCustomParam("linkreportname");
        Object pageType = fsp.getCustomParam("pageType");

        //判断页面展示类型是否为报表查看
        if (Objects.nonNull(pageType)) {
            // When pageType is absent, this check is skipped and the confirm button stays visible.
            boolean inReportView = FpmPageShowType.isInReportView(pageType.toString());
            if(inReportView){
                this.getView().setVisible(false,new String[]{"confirm"});
            }
        }

        // 只在新增时初始化
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            // For reportName "R1" and reportId 1001 this gives "R1_1001" as both number and name;
            // a missing parameter appears as the text "null".
            String numberStr = String.format("%s_%s", reportName, reportId);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("linkreportid", reportId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        OperationResult result = event.getOperationResult();
        String operateKey = event.getOperateKey();
        // A failed save, or any other operation, leaves the form open and returns nothing.
        if (operateKey.equals("save") && result.isSuccess()) {
            // Only the first successful primary key is returned.
            Object successPkId = result.getSuccessPkIds().get(0);
            this.getView().returnDataToParent(successPkId);
            this.getView().close();
        }
    }
}
