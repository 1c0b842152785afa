/*
 * List plugin for plan adjustment records (fpm_reportplan_adjust). Submitting takes three steps:
 * "submitadjustplan" is cancelled and shows a confirm box. A Yes answer invokes
 * "dataverifysubmit", which runs the verify controller's rule checks on the selected rows. Only if
 * no check cancels does it invoke the real "submit". setFilter limits rows by the authorised org
 * ids cached on the page and by the custom page values of the entries. "upsearch" opens the main
 * report of the current row. The verify controller is built lazily with this plugin as its view,
 * so check results come back through showVerifyResultDialog.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;

/**
 * @Description 计划报表调整单列表插件
 */

public class ReportPlanAdjustList extends FpmFilterBaseList implements IReportVerifyView {

    /**
     * Created on first use by getReportVerifyController, which passes this plugin as the
     * controller's view.
     */
    private IReportVerifyController verifyController;

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful operation goes on; a null operation result counts as a failure.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess())
            return;
        switch (operateKey) {
           // After a successful "upsearch", trackUp opens the main report of the current list row.
           case "upsearch":
                trackUp();
                break;
            default:break;
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            // The submit is cancelled here. The confirm uses callback id "submit", and
            // confirmCallBack answers Yes by invoking "dataverifysubmit" instead of submitting
            // directly.
            case "submitadjustplan":
                String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                args.setCancel(true);
                break;
            case "dataverifysubmit":
                // 提交前检查勾稽关系，校验通过后再提交
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO();
                // The loop stops at the first DTO whose check cancels the args, so later DTOs are
                // not checked once one fails.
                for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                    this.getReportVerifyController().ruleCheck(checkDTO, args);
                    if (args.isCancel()) break;
                }
                // "dataverifysubmit" never submits by itself; it invokes "submit" only when every
                // check left the args uncancelled.
                if (!args.isCancel()) {
                    this.getView().invokeOperation("submit");
                }
                break;
            case "audit":
                // confirmCallBack sets this flag to "1" just before it re-invokes audit. Resetting
                // it to "0" here makes the flag cover only that one audit run.
                String confirmAudit = this.getView().getPageCache().get("confirmAudit");
                if ("1".equals(confirmAudit)) {
                    this.getView().getPageCache().put("confirmAudit", "0");
                }
                break;
            case "unaudit":
                // Unaudit is refused on every call: a tip is shown and the operation is cancelled.
                this.getView().showTipNotification(ResManager.loadKDString("计划调整单不支持反审核。若需要修改调整记录，请重新发起计划调整。", "ReportPlanAdjustPlugin_7", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            default:
                break;
        }
    }

    //构建勾稽关系入参
    private List<ReportRuleCheckDTO> initRuleCheckDTO() {
        // The selected rows' primary keys are cast to Long and used as the "in" list for the query
        // below.
        List<Long> adjustIds = this.getSelectedRows().stream().map(d -> (Long) d.getPrimaryKeyValue()).collect(Collectors.toList());
        String selectFields = "id,originalreportids,reportorg.id,reportorg.name,reportperiod.id,reportperiod.name,reporttype.id";
        DynamicObjectCollection planAdjustList = QueryServiceHelper.query("fpm_reportplan_adjust", selectFields, new QFilter("id", "in", adjustIds).toArray());
        // The query loads the org, period and type of each selected adjustment plus its original
        // report ids. The helper receives these rows, the controller, null, TRUE and FALSE, and
        // returns one DTO list.
        return ReportRuleCheckHelper.initRuleCheckDTOForAdjustPlan(planAdjustList, this.getReportVerifyController(), null, Boolean.TRUE, Boolean.FALSE);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // The two callback ids are checked separately; a No answer or any other result does
        // nothing.
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("dataverifysubmit");
        }
        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            // The flag is stored before audit is invoked, so beforeDoOperation sees "1" on that
            // run.
            this.getView().getPageCache().put("confirmAudit", "1");
            this.getView().invokeOperation("audit");
        }
    }

    @Override
    protected String getAuthEntityName() {
        return "fpm_reportplan_adjust";
    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // 报表主体组织权限控制
        List<Long> authMemberOrgIds  = SerializationUtils.fromJsonString(this.getPageCache().get("authMemberOrgIds"), List.class);
        qFilters.add(new QFilter("reportorg", "in", authMemberOrgIds));
        // When "tipFlag" is "true", the always-false condition 1 != 1 is added, so the list shows
        // no rows.
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=", 1));
        }
        // 仅保留自定义页签为空或均为0的调整记录
        QFilter qFilter = new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1"), "is null", null)
                .or(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage1"), "=", 0L)
                        .and(new QFilter(String.join(".", "adjust_entryentity", "adjust_custompage2"), "=", 0L)));
        qFilters.add(qFilter);

        // The cast expects the view to have been opened as a list. The helper then drops the
        // filter-container filters from the event for link-search views.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //穿透查询隐藏部分按钮
        LinkSearchSubFormHelper.hideControl(this.getView(), "filtercontainerap", "tbldel", "submit", "tblcheck");
    }

    /**
     * Reads the selected row of "billlistap", queries that adjustment's mainreportid and opens the
     * report plan view for it, passing false.
     */
    private void trackUp() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
        Long recordId = (Long) selectRow.getPrimaryKeyValue();
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_reportplan_adjust", "mainreportid", new QFilter[]{new QFilter("id", "=", recordId)});
        ReportShowHelper.showReportPlanView(this.getView(),dbData.get("mainreportid"), false);
    }

    protected IReportVerifyController getReportVerifyController() {
        if (null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return this.verifyController;
    }

    /**
     * The IReportVerifyView callback: it opens "fpm_reportrulechecknotify" as a modal form, with
     * the given parameters copied into its custom params.
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        this.getView().showForm(parameter);
    }

    /**
     * The error and success callbacks are empty, so nothing passed to them is shown on this list.
     */
    public void showErrMessage(List<String> list) {

    }

    public void showSuccessMessage(String message) {

    }
}
