/*
 * Drives the list page of plan report bills: it checks each toolbar operation before it runs,
 * opens confirm dialogs and follow-up forms, and hands long work to scheduled jobs. Submit passes
 * through beforeSubmitValidate and then per-report rule checks on the verify controller; the rule
 * result dialog's close callback may re-invoke submitop with skipRuleVerify set to true.
 * Confirmations come back through confirmCallBack: Yes on the unfilled prompt sets
 * submitConfirmFlag and re-invokes submitop, and amount recalculation needs two Yes answers before
 * recalculateamt runs, which then invokes recalculateamttask to dispatch an async job. Template
 * export and data import dispatch jobs whose close callbacks read a serialized TaskInfo to
 * download a file or show the outcome. The page cache carries tipFlag from the custom search check
 * and the authorised org ids into setFilter.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.task.ReportAsyncOpTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportImportJobHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;

/**
 * @Description 资金计划编制表维度列表插件类
 */
public class ReportPlanList extends FpmFilterBaseList implements IReportVerifyView {

    /**
     * 确认提交标志位
     */
    private boolean submitConfirmFlag = false;
    /**
     * 编制前校验控制类
     */
    private IReportVerifyController verifyController;
    /**
     * 批量重算额度最大单据数
     */
    private static final int RECALCULATE_AMT_MAX_BILL_NUM = 50;

    /**
     * Dispatches on the operate key and runs after the base class's own checks; setting cancel on
     * args stops the operation itself, while keys not listed fall through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitop":
                // Stores ReportOpType OP_LIST in the operation options, which travel with the
                // submit operation.
                op.getOption().setVariableValue("ReportOpType", ReportOpType.OP_LIST.getNumber());
                // Defaults to "false". Only dataVerify sets it to "true", when it re-invokes
                // submitop after a rule check with no blocking item, so the rules are not run a
                // second time.
                String skipRuleVerify = op.getOption().getVariableValue("skipRuleVerify", "false");
                boolean needCheck = !Boolean.parseBoolean(skipRuleVerify);
                // The cast assumes every selected row's primary key is a Long.
                List<Long> reportIds = this.getSelectedRows().stream().map(d -> (Long) d.getPrimaryKeyValue()).collect(Collectors.toList());
                // Loads the selected reports once; the same list feeds both the basic validation
                // and the rule check DTOs.
                List<VerifyReport> verifyReports = getReportRepository().getReportForVerifyRule(reportIds);
                // 提交前基本校验(数量极限&&未填报校验)
                if (!beforeSubmitValidate(verifyReports, needCheck)) {
                    // beforeSubmitValidate has already shown a notice or a confirm at this point;
                    // a Yes on that confirm re-invokes submitop from confirmCallBack.
                    args.setCancel(true);
                    return;
                }
                if (needCheck) {
                    // 预算表校验逻辑
                    IReportVerifyController verifyController = this.getReportVerifyController();
                    List<ReportRuleCheckDTO> ruleChecks = this.initRuleCheckDTO(verifyReports);
                    // Reports are checked in DTO order and the loop stops at the first check that
                    // cancels, so reports after a blocking one are not checked in this pass.
                    for (ReportRuleCheckDTO checkDTO : ruleChecks) {
                        verifyController.ruleCheck(checkDTO, args);
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "trackdownchange":
                // Only more than one row is rejected; a single row passes and the follow-up runs
                // in afterDoOperation from the operation result.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u8fdb\u884c\u8054\u67e5\u3002",
                            "ReportPlanList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "execbiasanalys":
                // Same single-row rule as the change lookup; afterDoOperation opens one analysis
                // form for each bill number in the result.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u7b14\u8bb0\u5f55\u53d1\u8d77\u6267\u884c\u504f\u5dee\u5206\u6790\u3002",
                            "ReportPlanList_4", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "exporttpl":
                // May cancel the export; when it does not, afterDoOperation dispatches the
                // template export job.
                this.beforeExportPlanTempl(args);
                break;
            case "importreport":
                // Opens the import dialog without cancelling, so the importreport operation itself
                // still runs; the import work starts later from the dialog's close callback.
                showImportForm();
                break;
            case "beforerecalculateamt":
            case "recalculateamt":
            case "recalculateamttask":
                // All three recalculation keys share one handler that branches on the key: a
                // confirm stage, a validation stage, and the stage that dispatches the job.
                this.beforeRecalculateAmt(args);
                break;
            case "linksearchtask":
                //获取选中行主键
                Long selectedId = this.getSelectedId();
                // Finds task records whose objectid is the selected report and whose
                // objectentitynumber is fpm_report.
                QFilter qFilter = new QFilter("objectid", "=", selectedId)
                        .and("objectentitynumber", "=", "fpm_report");
                List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("fpm_taskrecord", new QFilter[]{qFilter}, null, -1);
                // With no task record the operation is cancelled and a tip is shown; otherwise the
                // link form opens and the operation is left to run.
                if (EmptyUtil.isEmpty(primaryKeys)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u5173\u8054\u6570\u636e\u3002",
                            "ReportPlanList_40", "tmc-fpm-formplugin", new Object[0]));
                    break;
                }
                // Opens the default link-search list of fpm_taskrecord limited to the primary keys
                // found above.
                this.getView().showForm(
                        LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                                .formId("fpm_taskrecord")
                                .searchFormNumber("fpm_taskrecord")
                                .listFormId("bos_list")
                                .searchIds(primaryKeys)
                                .listForm("fpm_taskrecord")
                                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_LIST_SHOW_DEFAULT)
                                .caption(ResManager.loadKDString("\u8054\u67e5\u6267\u884c\u4efb\u52a1",
                                        "ReportPlanList_41", "tmc-fpm-formplugin", new Object[0]))
                                .build()));
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new repository on every call; nothing is cached.
     */
    public ReportRepository getReportRepository() {
        return new ReportRepository();
    }

    /**
     * 提交前基本校验(数量极限&&未填报校验)
     */
    private boolean beforeSubmitValidate(List<VerifyReport> verifyReports, boolean needCheck) {
        //最多支持校验100条
        if (verifyReports.size() > 100) {
            // More than 100 reports returns false at once, so neither the period check nor the
            // rule check runs.
            this.getView().showTipNotification(ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u6700\u591a\u53ef\u652f\u6301\u9009\u62e9100\u6761\u8ba1\u5212\u7f16\u5236\u5355\u636e\u505a\u6279\u91cf\u63d0\u4ea4\u5904\u7406\u3002",
                    "ReportPlanPlugin_23", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        // 未填报校验
        List<String> detAndUnPlanBillNoList = new ArrayList<>(10);
        // Both sets start empty and gain one entry per distinct report period id and period type
        // id; a batch must share a single period and a single period type.
        Set<Object> reportPeriodIds = new HashSet<>(1);
        Set<Object> reportTypeIds = new HashSet<>(1);
        for (VerifyReport report : verifyReports) {
            PeriodMember periodMember = report.getPeriodMember();
            Long reportPeriodId = periodMember.getId();
            Long reportTypeId = periodMember.getPeriodTypeId();
            // add returns true only for an id not seen before, so the check below fires on the
            // first report that brings in a second value. Example: periods A, A, B pass the first
            // two reports and fail on the third.
            boolean reportPeriodAdded = reportPeriodIds.add(reportPeriodId);
            boolean reportTypeAdded = reportTypeIds.add(reportTypeId);
            if ((reportPeriodIds.size() > 1 || reportTypeIds.size() > 1) && (reportPeriodAdded || reportTypeAdded)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u52fe\u9009\u540c\u4e00\u4e2a\u7f16\u62a5\u7c7b\u578b\u4ee5\u53ca\u540c\u4e00\u4e2a\u7f16\u62a5\u671f\u95f4\u4e0b\u7684\u8d44\u91d1\u8ba1\u5212\u5355\u636e\u505a\u6279\u91cf\u63d0\u4ea4\u5904\u7406\u3002",
                        "ReportPlanPlugin_24", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
            // Reports whose init flag is false have their bill numbers collected for the confirm
            // prompt below.
            if (!report.getInitflag()) {
                detAndUnPlanBillNoList.add(report.getNumber());
            }
        }
        // The prompt shows only on the first pass and only when rule checks are on. A Yes sets
        // submitConfirmFlag and re-invokes submitop, and the flag then skips this prompt. Nothing
        // shown here sets the flag back to false, so later submits on the same page also skip the
        // prompt.
        if (!submitConfirmFlag && !EmptyUtil.isEmpty(detAndUnPlanBillNoList) && needCheck) {
            // Bill numbers are joined with commas into the message; returning false cancels this
            // submit until the user answers.
            this.getView().showConfirm("", String.format(ResManager.loadKDString("\u5bf9\u5e94\u8ba1\u5212\u7f16\u5236\u8868\u201c%s\u201d\u5c1a\u672a\u586b\u62a5\uff0c\u8bf7\u786e\u5b9a\u662f\u5426\u63d0\u4ea4\u3002", "ReportPlanPlugin_8", "tmc-fpm-formplugin", new Object[0]), String.join(",", detAndUnPlanBillNoList)), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("submitop", this));
            return false;
        }
        // All reports share one period and one period type and no prompt was needed, so the caller
        // may go on to rule checks.
        return true;
    }

    /**
     * 润乾模板批量导出拦截，消息强提醒处理
     * 拦截条件：
     * 1-单次导出数量超过300;
     * 2-导出：同一个编报期间;
     * 模板导出：全为暂存状态的数据
     */
    private void beforeExportPlanTempl(BeforeDoOperationEventArgs args) {
        // Only the last failing check's message survives, because each later failure overwrites
        // errMsg. A selection that fails all three checks shows only the status message.
        String errMsg = null;
        // The size limit reads the event's selected data, while the query below uses
        // getSelectedRows.
        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("\u6570\u636e\u5bfc\u51fa\u5931\u8d25\u3002\u6bcf\u4e2aExcel\u6587\u4ef6\u6700\u591a\u652f\u6301300\u4e2asheet\u5de5\u4f5c\u8868\uff0c\u6bcf\u4e2a\u9875\u9762\u7ec4\u5408\u5bf9\u5e94\u4e00\u5f20Excel\u5de5\u4f5c\u8868\u3002",
                    "ReportPlanList_9", "tmc-fpm-formplugin", new Object[0]);
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        // One query fetches bill number, period id and bill status for every selected report.
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report",
                String.join(",", "billno", "reportperiod.id", "billstatus"), new QFilter[]{new QFilter("id", "in", selectedIdList)});
        // A null period id becomes 0, so a report without a period counts as its own period.
        // Example: one report in period 5 and one without a period give {5, 0}, size 2, and the
        // export is rejected.
        Set<Long> periodIds = reports.stream().filter(Objects::nonNull).map(report -> Optional.ofNullable(report.getLong("reportperiod.id")).orElseGet(() -> 0L)).collect(Collectors.toSet());
        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("\u6279\u91cf\u5bfc\u51fa\u6a21\u677f\u5931\u8d25\u3002\u4ec5\u652f\u6301\u540c\u4e00\u7f16\u62a5\u671f\u95f4\u7684\u8d44\u91d1\u8ba1\u5212\u7f16\u5236\u8868\u5bf9\u5e94\u7684\u6a21\u677f\u3002\u8bf7\u518d\u6b21\u786e\u8ba4\u9700\u8981\u5bfc\u51fa\u7684\u8d44\u91d1\u8ba1\u5212\u8868\u8303\u56f4\u3002",
                    "ReportPlanList_10", "tmc-fpm-formplugin", new Object[0]);
        }
        // Collects the bill numbers of reports whose billstatus is not BillStatus.STAGE's number;
        // these are joined with a full-width comma in the message.
        Set<String> noDraffBillNos = reports.stream().filter(Objects::nonNull)
                .filter(c -> !BillStatus.STAGE.getNumber().equals(c.getString("billstatus")))
                .map(report -> report.getString("billno")).collect(Collectors.toSet());
        if (noDraffBillNos.size() > 0) {
            errMsg = String.format(ResManager.loadKDString("\u65e0\u6cd5\u5bfc\u51fa\u6a21\u677f\u3002\u6240\u9009\u8ba1\u5212\u7f16\u5236\u5355\u636e\u201c%s\u201d\u4e0d\u662f\u6682\u5b58\u72b6\u6001\uff0c\u6682\u4e0d\u652f\u6301\u5bfc\u51fa\u4f5c\u4e3a\u6a21\u677f\u3002\u8bf7\u786e\u8ba4\u9700\u8981\u5bfc\u51fa\u6a21\u677f\u7684\u8d44\u91d1\u8ba1\u5212\u5355\u636e\u8303\u56f4\u3002",
                    "ReportPlanList_11", "tmc-fpm-formplugin", new Object[0]), String.join("\uff0c", noDraffBillNos));
        }

        // Cancels only when some check set a message; otherwise exporttpl runs and
        // afterDoOperation dispatches the export job.
        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Handles three confirm callback ids, each acting only on a Yes answer; any other answer
     * leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("submitop".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // Setting the flag before re-invoking makes beforeSubmitValidate skip the unfilled
            // prompt on this second pass.
            this.submitConfirmFlag = true;
            this.getView().invokeOperation("submitop");
        }
        if (Objects.equals(callBackId, "recalculate_amt_confirm_1_callback") && Objects.equals(result, MessageBoxResult.Yes)) {
            // The first recalculation confirm leads to a second one; only its Yes reaches the
            // operation.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_2_callback", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("\u8be5\u64cd\u4f5c\u5e94\u8c28\u614e\uff01\u8bf7\u786e\u8ba4\u989d\u5ea6\u91cd\u7b97\u65f6\u95f4\u6bb5\u5185\uff08\u9884\u4f30\u81f3\u5c11\u534a\u5c0f\u65f6\uff09\uff0c\u672c\u7ea7\u53ca\u6240\u6709\u4e0b\u7ea7\u7ec4\u7ec7\u5f53\u671f\u7684\u5355\u636e\u5747\u4e0d\u4f1a\u53d1\u751f\u8ba1\u5212\u8c03\u6574\u5ba1\u6838\u3001\u9884\u5360\u53ca\u5b9e\u9645\u6570\u63a7\u5236\u5199\u5165\u7b49\u64cd\u4f5c\uff01",
                            "ReportPlanSumList_13", "tmc-fpm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener
            );
            // Ends handling here once the second confirm is shown.
            return;
        }
        if (Objects.equals(callBackId, "recalculate_amt_confirm_2_callback") && Objects.equals(result, MessageBoxResult.Yes)) {
            // recalculateamt passes again through beforeRecalculateAmt, which validates the
            // selection before anything is dispatched.
            this.getView().invokeOperation("recalculateamt");
        }
    }

    /**
     * Acts on the operation result by key: list status operations refresh, and the other listed
     * keys open follow-up forms or jobs only on success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if ("submitlist".equals(operateKey) ||
                "unsubmit".equals(operateKey) ||
                "audit".equals(operateKey) ||
                "unaudit".equals(operateKey)
        ) {
            // 需要将校验失败的信息抽离出来成功提示信息
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (!EmptyUtil.isEmpty(allErrorOrValidateInfo)) {
                // Each error or validation info's primary key is read as a Long and removed from
                // the success keys, so the success list keeps only rows without such info.
                List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
                // removeAll matches by equals, so keys are removed only when the success keys are
                // also Long values.
                operationResult.getSuccessPkIds().removeAll(errIdList);
            }
            IListView view = (IListView) this.getView();
            // The message is shown here only when the result is not flagged to show its own
            // message, so it appears once.
            if (!operationResult.isShowMessage()) {
                view.showSuccessNotification(operationResult.getMessage());
            }
            // Refreshes the list so rows show the status the operation left them in.
            view.refresh();
        } else if ("adjust".equals(operateKey)
                && operationResult.isSuccess()) {
            this.showChangeRecordBill(operationResult);
        } else if ("trackdownchange".equals(operateKey)
                && operationResult.isSuccess()) {
            // beforeDoOperation allows one row for this key, so the first success key is the
            // report; its bill number is looked up by the key's string form.
            Object id = operationResult.getSuccessPkIds().get(0);
            this.showListOrOpenChild(id, operationResult.getBillNos().get(id.toString()));
        } else if (Arrays.asList("execbiasanalys", "execbiasrecord").contains(operateKey)
                && operationResult.isSuccess()) {
            Map<Object, String> billNos = operationResult.getBillNos();
            // Each value of the bill-number map is parsed as a long and opened as an analysis
            // bill's primary key; a non-numeric value throws NumberFormatException.
            for (String pkId : billNos.values()) {
                showExecBiasAnalysForm(Long.parseLong(pkId));
            }
        }else if ("exporttpl".equals(operateKey) && operationResult.isSuccess()) {
            // Passes the selected keys as one comma-joined string to the export job.
            exportPlanTempl(getSelectedIds());
        }
    }

    /**
     * 导出计划模板调用调度
     */
    private void exportPlanTempl(String ids) {
        // Builds a realtime job that runs as the current user, org and language; the task class is
        // named by string.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        // The context user id is a string and is parsed to a long here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa\u8c03\u5ea6\u4efb\u52a1", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap<>(16);
        // ids is the comma-joined key string from getSelectedIds; tasktype is the constant
        // "number".
        params.put("ids", ids);
        params.put("tasktype", "number");
        jobInfo.setParams(params);
        // The action id "exporttaskcloseback" makes closedCallBack route the job form's result to
        // exportTaskCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("\u6267\u884c\u6a21\u677f\u5bfc\u51fa\u8c03\u5ea6\u4efb\u52a1", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job form can be sent to the background and stopped by the user.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 获取列表选中行id字符串
     */
    private String getSelectedIds() {
        // Reads the selection straight from the billlistap list control.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection shows a tip but does not stop the method, which then returns an empty
        // string.
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "ReportTreeList_3",
                    "tmc-fpm-formplugin", new Object[0]));
        }
        StringBuilder numbers = new StringBuilder();
        // Each key is prefixed with a comma and the leading one is cut below. Example: keys 101
        // and 102 build ",101,102", which becomes "101,102".
        for (ListSelectedRow listSelectedRow : selectedRows) {
            numbers.append(',').append(listSelectedRow.getPrimaryKeyValue());
        }
        if (numbers.length() > 0) {
            numbers = new StringBuilder(numbers.substring(1));
        }
        return numbers.toString();
    }

    private void showExecBiasAnalysForm(Object pkId) {
        // Opens the analysis bill for the given key in edit status in a new main tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * These three overrides give the base list the auth entity fpm_report and the property keys
     * bodysys and reportorg.
     */
    @Override
    protected String getAuthEntityName() {
        return "fpm_report";
    }

    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    protected String getReportOrgProp() {
        return "reportorg";
    }

    /**
     * Checks the custom filter ranges after the base class's handling, and records in the page
     * cache whether the list must be blanked.
     */
    @Override
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        super.customSearchClickFilter(customFilterList);
        // The flag is reset on every search. An earlier rejected range then stops blocking the
        // list once the user narrows or drops it.
        this.getPageCache().put("tipFlag", "false");
        //自定义申报时间不能超过365天
        for (Map<String, List<Object>> map : customFilterList) {
            // An entry whose FieldName list is empty is treated as the name "" and skipped.
            String fieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            // startsWith also matches field names that extend declarestartdate with a suffix.
            if (fieldName.startsWith("declarestartdate")) {
                // Only ranges with both a start and an end value are checked.
                if (map.get("Value").size() > 1) {
                    Object startDateStr = map.get("Value").get(0);
                    Object endDateStr = map.get("Value").get(1);
                    // The casts assume both values are strings in yyyy-MM-dd form.
                    Date startDate = DateUtils.stringToDate((String)startDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtils.stringToDate((String)endDateStr, "yyyy-MM-dd");
                    int diffDays = DateUtils.getDiffDays(startDate, endDate);
                    // The limit is inclusive: a range of exactly 365 days passes and one of 366
                    // days is rejected.
                    if (diffDays > 365) {
                        getView().showTipNotification(ResManager.loadKDString("\u7533\u62a5\u5f00\u59cb\u65e5\u671f\u81ea\u5b9a\u4e49\u65f6\u95f4\u4e0d\u80fd\u8d85\u8fc7365\u5929\u3002",
                                "ReportPlanList_0", "tmc-fpm-formplugin", new Object[0]));
                        // setFilter reads this flag; returning stops at the first range that is
                        // too long.
                        this.getPageCache().put("tipFlag", "true");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Both filter container overrides only delegate to the base class and add no behavior.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        java.util.List<QFilter> qFilters = e.getQFilters();
        // The authorised org ids are read from the page cache as a JSON list and every query is
        // limited to reportorg in that list.
        List<?> authMemberOrgIds = (List<?>) SerializationUtils.fromJsonString((String) getPageCache().get("authMemberOrgIds"), List.class);
        qFilters.add(new QFilter("reportorg", "in", authMemberOrgIds));
        // While tipFlag is "true", the always-false condition 1 != 1 matches no row, so the list
        // stays empty until a search resets the flag.
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=",  1));
        }
    }

    /**
     * 展示生成的资金计划变更单
     */
    private void showChangeRecordBill(OperationResult operationResult) {
        // The adjust operation's result carries the new change record id under planchangeid in the
        // interaction context's custom show parameters.
        Map<String, String> parameter = operationResult.getInteractionContext().getCustShowParameter();
        String changeRecordIdStr = parameter.get("planchangeid");
        // 根据反写的单据ID展示出生成的单据
        if (!EmptyUtil.isEmpty(changeRecordIdStr)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            // The id is parsed as a long and opened in edit status in a new main tab.
            billShowParameter.setPkId(Long.parseLong(changeRecordIdStr));
            billShowParameter.setFormId("fpm_reportplan_adjust");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * 查询关联单据
     *
     * @param reportId 申报表id
     * @param billNo   申报表单据号
     */
    private void showListOrOpenChild(Object reportId, String billNo) {
        // Loads the adjust bills whose originalreportids text contains the report id.
        DynamicObject[] changeRecordArr = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id,billno,adjustreason,creator,createtime", new QFilter[]{
                new QFilter("originalreportids", "like", "%" + reportId + "%")});
        // No adjust bill found shows a tip and opens nothing.
        if (Objects.isNull(changeRecordArr) || changeRecordArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u5173\u8054\u5355\u636e\u3002",
                    "ReportPlanList_3", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        String appId = "fpm";
        // The app id defaults to fpm and is replaced by the current form's app id when that is
        // set; it is also passed on for the permission check.
        FormShowParameter currentFormParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(currentFormParameter) && !StringUtils.isEmpty(currentFormParameter.getAppId())) {
            appId = currentFormParameter.getAppId();
        }
        showParameter.setAppId(appId);
        showParameter.getCustomParams().put("checkRightAppId", appId);
        showParameter.setStatus(OperationStatus.VIEW);
        // Inside the fpm app the list opens in a new main tab; from any other app it opens as a
        // modal.
        showParameter.getOpenStyle().setShowType(StringUtils.equalsIgnoreCase("fpm", appId) ? ShowType.MainNewTabPage : ShowType.Modal);
        showParameter.setFormId("fpm_linksubreport");
        showParameter.setCustomParam("FORM_ENTITY_NAME", "fpm_reportplan_adjust");
        showParameter.setCustomParam("SEARCH_ENTITY_NAME", "fpm_reportplan_adjust");
        // The link form shows only the adjust bills found above, by primary key.
        showParameter.setCustomParam("ENTITY_IDS", Arrays.stream(changeRecordArr).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        showParameter.setCustomParam("LIST_ENTITY_NAME", "fpm_reportplan_adjust");
        showParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_CHANGE.getType().getName());
        showParameter.setCustomParam("param_from_link_search_child", true);
        // The bill number is passed as the format argument of the localized caption.
        String caption = ResManager.loadKDString("\u5355\u636e(%s)\u4e0b\u67e5\u8c03\u6574\u5355", "ReportPlanList_2", "tmc-fpm-formplugin", new Object[]{billNo});
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    private List<ReportRuleCheckDTO> initRuleCheckDTO(List<VerifyReport> verifyReports) {
        // A selection of more than one report is treated as a batch commit.
        boolean batchCommit = verifyReports.size() > 1;
        // Passes this plugin's controller with null and Boolean.FALSE for the helper's remaining
        // arguments.
        return ReportRuleCheckHelper.initRuleCheckDTO(verifyReports, getReportVerifyController(), null, batchCommit,Boolean.FALSE);
    }

    /**
     * Creates the controller on first use with this plugin as its view and reuses it afterwards.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return this.verifyController;
    }

    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        // Opens the rule result dialog as a modal carrying the given parameters; its close comes
        // back to closedCallBack under the id dataverify.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    @Override
    public void showErrMessage(java.util.List<String> messages) {

    }

    @Override
    public void showSuccessMessage(String message) {
    }

    /**
     * listener of the event which is fired when calling back the form closing
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Acts only when the closed form returned data, routing by the action id set on each close
        // callback.
        super.closedCallBack(e);
        if(e.getReturnData() != null) {
            switch (e.getActionId()) {
                case "exporttaskcloseback":
                    this.exportTaskCloseBack(e);
                    break;
                case "importData":
                    this.handleImportCallBack(e);
                    break;
                case "importDataCloseCallBack":
                    this.afterImportCallBack(e);
                    break;
                case "dataverify":
                    // 对校验规则结果展示回调
                    if (dataVerify(e)) {
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Decides whether a submit follows the rule result dialog. The returned boolean only chooses
     * between return and break in closedCallBack, and both end that method.
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        java.util.Map<String,Object> returnData = (java.util.Map)event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return true;
        }
        // 查询校验结果信息,若存在不通过信息则不进行提交处理
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        // The dialog returns the rule results as a JSON array string, parsed here with fastjson
        // into DTOs.
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);

        if (EmptyUtil.isEmpty(notifyDTOList)) {
            return true;
        }

        // 批量提交时不再自动发起提交
        boolean isBatchCommit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getBatchCommit);
        // A single DTO marked as batch commit is enough to stop the automatic submit.
        if (isBatchCommit) {
            return true;
        }

        // Any result whose check effect code equals DISABLE's code blocks the submit.
        boolean anyMatch = notifyDTOList.stream()
                .anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
        if (!anyMatch) {
            // Re-invokes submitop with skipRuleVerify true, so beforeDoOperation runs only the
            // count and period checks. Because needCheck is false, the unfilled prompt and the
            // rule checks are skipped.
            final OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("skipRuleVerify", "true");
            this.getView().invokeOperation("submitop",operateOption);
        }
        return false;
    }

    /**
     * 导入回调后执行返回结果处理
     */
    private void afterImportCallBack(ClosedCallBackEvent event) {
        // Reads the import job form's result; only a map holding a non-empty taskinfo string is
        // handled.
        Object returnData = event.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfoObj = result.get("taskinfo");
            if (EmptyUtil.isEmpty(taskinfoObj)) {
                return;
            }
            String taskInfoStr = (String) taskinfoObj;
            if (EmptyUtil.isEmpty(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // Only an ended task is reported; its data is a JSON map whose success value is
            // unboxed from a Boolean.
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
                boolean success = (Boolean) mapData.get("success");
                if (!success) {
                    // On failure the job's errorMessage is inserted into the localized error text.
                    String errorMessage = (String) mapData.get("errorMessage");
                    getView().showErrorNotification(String.format(ResManager.loadKDString("\u6267\u884c\u5bfc\u5165\u6570\u636e\u4efb\u52a1\u5f02\u5e38\uff1a%1$s",
                            "ReportPlanList_13", "tmc-fpm-formplugin", new Object[0]), errorMessage));
                } else {
                    // 给予导入成功提示语
                    getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f\u3002",
                            "ReportPlanList_14", "tmc-fpm-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the toolbar control.
        this.addItemClickListeners("toolbar");
    }

    /**
     * 弹出导入表单：进行生成模板的处理或基于当前数据批量导入
     */
    private void showImportForm() {
        // Opens the fpm_import form as a modal in add-new status.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_import");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("\u5bfc\u5165\u6570\u636e", "ReportPlanList_7", "tmc-fpm-formplugin", new Object[0]));
        // 手动指定FormConfig
        FormConfig formConfig = FormMetadataCache.getFormConfig("fpm_import");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.addCustPlugin("kd.tmc.fpm.formplugin.report.ReportImportDataPlugin");
        // The importData action id routes the form's close to handleImportCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        formShowParameter.setCustomParam("tipslabel", ResManager.loadKDString("\u6ce8\uff1a\u5bfc\u5165\u6570\u636e\u9700\u8981\u57fa\u4e8e\u7cfb\u7edf\u6700\u65b0\u8ba1\u5212\u7f16\u5236\u6a21\u677f\uff0c\u8bf7\u5148\u4e0b\u8f7d\u6a21\u677f\u3002",
                "ReportPlanList_8","tmc-fpm-formplugin", new Object[0]));
        // Marks the import as a batch import.
        formShowParameter.setCustomParam("reportImportType", ReportImportTypeEnum.IMPORT_BATCH.getCode());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导入表单关闭后，分派导入数据调度任务
     */
    private void handleImportCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches the import job only when the dialog returned both reportFileUrl and
        // customParams; a cancelled dialog starts nothing.
        Object backData = closedCallBackEvent.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            if (returnMap.containsKey("reportFileUrl") && returnMap.containsKey("customParams")) {
                // The helper builds the job form from the returned map; its close comes back as
                // importDataCloseCallBack and reaches afterImportCallBack.
                JobFormInfo jobFormInfo = ReportImportJobHelper.getJobFormInfo(returnMap, this.getView());
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, this.getView());
            }
        }
    }


    /**
     * Same TaskInfo parsing as the import callback: only an ended task with a non-empty taskinfo
     * string is handled.
     */
    private void exportTaskCloseBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskinfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskinfoObj)) {
            return;
        }
        String taskInfoStr = (String) taskinfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (taskInfo.isTaskEnd()) {
            String data = taskInfo.getData();
            Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
            boolean success = (Boolean) mapData.get("success");
            if (success) {
                // On success the download URL is stored under the key taskinfo of the job's data
                // map and is downloaded only when it is not empty.
                String downloadUrl = (String) mapData.get("taskinfo");
                if (EmptyUtil.isNoEmpty(downloadUrl)) {
                    getView().download(downloadUrl);
                }
            } else {
                // On failure the job's error text is inserted into the localized message.
                String error = (String) mapData.get("error");
                getView().showErrorNotification(String.format(ResManager.loadKDString("\u5bfc\u51fa\u5bfc\u5165\u6a21\u677f\u4efb\u52a1\u5f02\u5e38\uff1a%s\u3002",
                        "ReportPlanList_12", "tmc-fpm-formplugin", new Object[0]), error));
            }
        }
    }

    /**
     * 额度重算操作前的信息校验
     */
    private void beforeRecalculateAmt(BeforeDoOperationEventArgs args) {
        // Three stages chained through confirm callbacks and invokeOperation: confirm, validate,
        // then dispatch the job.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The first stage only opens the first confirm and always cancels, so beforerecalculateamt
        // never runs; confirmCallBack continues the chain.
        if (Objects.equals(operateKey, "beforerecalculateamt")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_1_callback", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("\u8be5\u64cd\u4f5c\u5e94\u8c28\u614e\uff0c\u8bf7\u5728\u4e0b\u73ed\u540e\u6216\u975e\u4e1a\u52a1\u529e\u7406\u9ad8\u5cf0\u671f\u8fdb\u884c\uff01\u6b64\u5916\uff0c\u9274\u4e8e\u8be5\u64cd\u4f5c\u5c06\u4f1a\u91cd\u7b97\u5bf9\u5e94\u8ba1\u5212\u8868\u5185\u7684\u5173\u8054\u6570\u636e\uff0c\u8bf7\u5148\u786e\u4fdd\u6240\u4f9d\u8d56\u7684\u672b\u7ea7\u6570\u636e\u6b63\u786e\u3002",
                            "ReportPlanSumList_8", "tmc-fpm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener
            );
            args.setCancel(true);
            return;
        }

        if (Objects.equals(operateKey, "recalculateamt")) {
            Object[] primaryKeys = this.getSelectedRows().getPrimaryKeyValues();
            // More than 50 selected reports cancels with a message that includes the limit.
            if (primaryKeys.length > RECALCULATE_AMT_MAX_BILL_NUM) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u6279\u91cf\u6267\u884c\u6570\u636e\u4fee\u590d\u65f6\uff0c\u7cfb\u7edf\u9650\u5236\u540c\u4e00\u4e2a\u7f16\u62a5\u671f\u95f4\u4e0b\u4e14\u6570\u91cf\u4e0d\u8d85\u8fc7%1$s\u5355\uff0c\u8bf7\u786e\u8ba4\u6240\u9009\u5355\u636e\u8303\u56f4\u3002",
                                "ReportPlanList_22", "tmc-fpm-formplugin", new Object[]{}), RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }

            // 数据校验：同一个编报期间
            DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
                    "id,reportperiod.id,planstatus", new QFilter[]{new QFilter("id", "in", primaryKeys)});
            // A null period id is collected as its own set entry, so it counts as a separate
            // period.
            Set<Long> reportPeriodIdSet = load.stream().map(dy -> dy.getLong("reportperiod.id")).collect(Collectors.toSet());
            if (reportPeriodIdSet.size() > 1) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u6279\u91cf\u6267\u884c\u6570\u636e\u4fee\u590d\u65f6\uff0c\u7cfb\u7edf\u9650\u5236\u540c\u4e00\u4e2a\u7f16\u62a5\u671f\u95f4\u4e0b\u4e14\u6570\u91cf\u4e0d\u8d85\u8fc7%1$s\u5355\uff0c\u8bf7\u786e\u8ba4\u6240\u9009\u5355\u636e\u8303\u56f4\u3002",
                                "ReportPlanList_22", "tmc-fpm-formplugin", new Object[]{}), RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }

            // Cancels only when no selected report's planstatus maps to ENABLE; a mix with at
            // least one enabled report passes.
            boolean noneMatchEnableReport = load.stream().noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
            if (noneMatchEnableReport) {
                this.getView().showTipNotification(ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u9009\u62e9\u5df2\u751f\u6548\u7684\u8ba1\u5212\u8868\u6267\u884c\u6570\u636e\u4fee\u590d\u3002",
                        "ReportPlanSumList_10", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // recalculateamt itself is not cancelled and goes on to run, while this call starts
            // the dispatch stage.
            this.getView().invokeOperation("recalculateamttask");
        }

        if (Objects.equals(operateKey, "recalculateamttask")) {
            // 异步任务进行数据修复处理
            Object[] primaryKeys = this.getSelectedRows().getPrimaryKeyValues();
            // The task operation is cancelled because the work is done by the async job instead.
            args.setCancel(true);
            // The keys are cast to Long and the job is dispatched before the success tip appears,
            // so the tip only means the job started.
            this.asyncRecalculateAmt(Arrays.stream(primaryKeys).map(pk -> (Long) pk).collect(Collectors.toList()));
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u5f00\u59cb\u6267\u884c\u8ba1\u5212\u989d\u5ea6\u91cd\u7b97\u4efb\u52a1\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\u3002",
                    "ReportPlanSumList_14", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * 异步处理额度重算
     */
    private void asyncRecalculateAmt(List<Long> ids) {
        JobInfo jobInfo = new JobInfo();
        // The job runs under the form's service app id as a realtime job that cannot be stopped,
        // with the current user, org and language.
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(ReportAsyncOpTask.class.getName());
        jobInfo.setName(ResManager.loadKDString("\u989d\u5ea6\u91cd\u7b97\u4efb\u52a1", "ReportPlanSumList_11", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());

        jobInfo.setCaption(ResManager.loadKDString("\u6267\u884c\u989d\u5ea6\u91cd\u7b97\u4efb\u52a1", "ReportPlanSumList_12", "tmc-fpm-formplugin", new Object[0]));
        // Each dispatch gets a freshly generated string job id.
        jobInfo.setId(GlobalIdUtil.genStringId());
        // Capacity 8 with load factor 1 holds the five parameters without resizing.
        Map<String, Object> params = new HashMap<>(8, 1);
        // The job receives the report keys, entity number, operation key, page id and app id.
        params.put("ids", ids);
        params.put("entityNumber", "fpm_report");
        params.put("opKey", "recalculateamttask");
        params.put("pageId", this.getView().getPageId());
        params.put("appId", this.getView().getFormShowParameter().getServiceAppId());

        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        // The same click class as import jobs is used when the running job is clicked.
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }
}
