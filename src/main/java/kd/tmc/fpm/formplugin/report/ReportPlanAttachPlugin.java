/*
 * Links an attachment record to a stored fpm_report. "addattach" loads the report and chooses how
 * to open the modal "fpm_reportattachment" form. A submitted or audited report opens VIEW, a saved
 * report with an attachment opens EDIT, and any other report opens ADDNEW. When that form closes,
 * closedCallBack puts its returned data into the page cache as "attachId". A later successful save
 * or submit writes that id into the report's attachinfo, so the link changes only if the
 * attachment form returned data before save or submit.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;

/**
* @Description 计划报表附件信息业务插件
*/
public class ReportPlanAttachPlugin extends AbstractBasePlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        IDataModel dataModel = getView().getModel();
        
        switch (opKey) {
            case "save":
            case "submit":
                // A failed save or submit leaves the report untouched.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                // The model field "reportid" holds the linked report's id; it is turned to a
                // string and parsed as a Long.
                Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
                // 在fpm_report 维护关联附件id
                // The stored report is loaded with only id and attachinfo, so the update touches
                // those fields of that report.
                DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", "id,attachinfo");
                // The id comes from closedCallBack. If no attachment form has returned data, the
                // existing link is kept.
                Long attachId = Optional.ofNullable(this.getView().getPageCache().get("attachId"))
                        .map(Long::valueOf).orElse(null);
                if (attachId == null) {
                    break;
                }
                // Only attachinfo gets a new value; id is set again to the same reportId.
                reportDy.set("id", reportId);
                reportDy.set("attachinfo", attachId);
                SaveServiceHelper.update(new DynamicObject[]{reportDy});
                break;
            case "addattach":
                // ADDNEW stays when the status is not SUBMIT, AUDIT or SAVE, and when a saved
                // report has no attachment yet.
                OperationStatus operationStatus = OperationStatus.ADDNEW;
                BaseShowParameter showParameter = new BaseShowParameter();
                reportId = Long.valueOf(dataModel.getValue("reportid").toString());

                String selectFields = String.format("%s,%s,%s,%s", "id", "name", "billstatus", "attachinfo");
                reportDy = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
                // A null billstatus gives a null status, which matches none of the branches below.
                ReportProcessStatus processStatus = Optional.ofNullable(reportDy.get("billstatus"))
                        .map(o -> ReportProcessStatus.getStatusByVal(o.toString())).orElseGet(() -> null);
        
                // A missing attachinfo maps to 0, which the checks below treat as no attachment.
                // For example, SAVE with attachment 123 opens EDIT on pk 123, while SUBMIT with
                // none opens VIEW with no pk.
                attachId = Optional.ofNullable(reportDy.getDynamicObject("attachinfo"))
                        .filter(Objects::nonNull)
                        .map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> 0L);
                if (ReportProcessStatus.SUBMIT == processStatus || ReportProcessStatus.AUDIT == processStatus) {
                    if (null != attachId && attachId.compareTo(0L) != 0) {
                        showParameter.setPkId(attachId);
                    }
                    operationStatus = OperationStatus.VIEW;
                } else if(ReportProcessStatus.SAVE == processStatus){
                    if (null != attachId && attachId.compareTo(0L) != 0) {
                        showParameter.setPkId(attachId);
                        operationStatus = OperationStatus.EDIT;
                    }
                } 
                showParameter.setStatus(operationStatus);
                // 设置打开形式
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("fpm_reportattachment");
                showParameter.setCustomParam("linkreportid", reportId);
                showParameter.setCustomParam("linkreportname", reportDy.getString("name"));
                // pageType is copied from this page's cache and is passed as is even when absent.
                showParameter.setCustomParam("pageType", getPageCache().get("pageType"));
                // This callback id is the one closedCallBack matches.
                showParameter.setCloseCallBack(new CloseCallBack(this, "callback_linkattach_close"));
                showParameter.setShowClose(false);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();

        // The return data is stored as its string, and save or submit later parses it with
        // Long.valueOf, so it has to be a numeric value.
        if ("callback_linkattach_close".equals(key)) {
            Optional.ofNullable(event.getReturnData())
                    .ifPresent(attachId -> this.getView().getPageCache().put("attachId", attachId.toString()));
        }
    }
}
