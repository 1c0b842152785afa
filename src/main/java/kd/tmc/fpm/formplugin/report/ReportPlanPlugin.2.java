package kd.tmc.fpm.formplugin.report;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.DefaultCellUpdateGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.TemplateSmartGetValSetEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.report.SheetUtils;

/**
 * Spreadsheet plugin for the plan report form. After each operation it runs the matching
 * controller call, then re-locks the sheet according to bill status.
 */
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {

    /**
     * 在新页签中打开收支采集单列表
     */
    private void showInoutColl() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setAppId("fpm");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("fpm_inoutcollect");
        // The list form id is read from the list metadata of the collection bill.
        FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_inoutcollect");
        String listFormId = formConfig.getListFormId();
        showParameter.setFormId(listFormId);
        this.getView().showForm(showParameter);
    }

    private void showSmartGetVersion() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // The smart version view opens only if this report has at least one main-dimension entry
        // with a nonzero plan reference amount.
        boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("maindimentry.planreferenceamt", "!=", BigDecimal.ZERO), new QFilter("id", "=", reportId)});
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
        } else {
            String caption = this.getView().getFormShowParameter().getCaption();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", reportId);
            showParameter.setCustomParam("ISSMARTVER", true);
            showParameter.setCustomParam("pageType", "view");
            showParameter.setCaption(String.format(ResManager.loadKDString("单据（%s）联查自动取值版本", "ReportPlanList_5", "tmc-fpm-formplugin", new Object[0]), caption));
            this.getView().showForm(showParameter);
        }

    }

    private void trackUp() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        // The upstream collection bills are those with an entry that points back to this report's
        // id.
        DynamicObjectCollection inOutColl = QueryServiceHelper.query("fpm_inoutcollect", "id", new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "=", reportId)});
        if (CollectionUtils.isEmpty(inOutColl)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin", new Object[0]));
        } else {
            String appId = "fpm";
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder().formId("fpm_inoutcollect").searchFormNumber("fpm_inoutcollect").listFormId("bos_list").searchIds((List) inOutColl.stream().map((item) -> {
                return item.get("id");
            }).collect(Collectors.toList())).listForm("fpm_inoutcollect").linkSearchSubTypeEnum(LinkSearchSubTypeEnum.DEFAULT_BILL_IMPL).linkSearch(true).caption(ResManager.loadKDString("上查采集单", "ReportPlanList_6", "tmc-fpm-formplugin", new Object[0])).extendFunction((formShowParameter) -> {
                formShowParameter.setAppId(appId);
                formShowParameter.getCustomParams().put("checkRightAppId", appId);
                return null;
            }).build()));
        }

    }

    private void smartGetVal() {
        Long reportId = this.getModel().getDataEntity().getLong("reportid");
        DynamicObject dbData = QueryServiceHelper.queryOne("fpm_report", "templatebak.smartgetvalset", new QFilter[]{new QFilter("id", "=", reportId)});
        String smartValSetStr = dbData.getString("templatebak.smartgetvalset");
        if (StringUtils.isEmpty(smartValSetStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("模板未配置智能编制取值设置。", "ReportPlanPlugin_11", "tmc-fpm-formplugin", new Object[0]));
        } else {
            // A setting that maps to neither FILLPLANAMT nor REFERENCEVAL shows nothing.
            TemplateSmartGetValSetEnum templateSmartGetValSetEnum = TemplateSmartGetValSetEnum.get(smartValSetStr);
            String msg = "";
            if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.FILLPLANAMT) {
                msg = ResManager.loadKDString("本次操作将会覆盖更新计划表中已填报的计划额度数据信息，请确认是否继续执行。", "ReportPlanPlugin_12", "tmc-fpm-formplugin", new Object[0]);
                // The callback id is the prefix plus the enum value. confirmCallBack rebuilds the
                // same string to match it, so both sides must change together.
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT, this));
            } else if (templateSmartGetValSetEnum == TemplateSmartGetValSetEnum.REFERENCEVAL) {
                msg = ResManager.loadKDString("请确认是否需要联动更新填报计划数，若不需要，则仅更新计划参考值。", "ReportPlanPlugin_13", "tmc-fpm-formplugin", new Object[0]);
                this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL, this));
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("deleterows".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                // The rows to delete come from the page cache under the same key as the callback
                // id. They must be cached before the confirm box is shown.
                AskExecuteEvent event = (AskExecuteEvent)FpmSerializeUtil.deserialize(this.getView().getPageCache().get("deleterows"), AskExecuteEvent.class);
                this.getOrCreateReportController().deleteRows(event);
            }
        } else if (("smartplangetval." + TemplateSmartGetValSetEnum.FILLPLANAMT).equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(false);
            }
        } else if (("smartplangetval." + TemplateSmartGetValSetEnum.REFERENCEVAL).equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getOrCreateReportController().smartGetVal(true);
            } else if (MessageBoxResult.No.equals(result)) {
                this.getOrCreateReportController().smartGetVal(false);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
        // ISSMARTVER is only set by showSmartGetVersion. When it is absent, the form is treated as
        // the normal version.
        boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
        Long systemId = this.getModel().getDataEntity().getLong("bodysys.id");
        switch (opKey) {
            case "save":
                this.getOrCreateReportController().saveReport();
                // For detail templates, the report is reloaded with the current page dimensions
                // and no success tip. The break skips amtColsAutoFix, which only non-detail
                // templates get.
                if (this.isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, this.getPageDimMemberIds(), isSmartVersion);
                    refreshParam.setShowSuccessMessage(false);
                    this.getOrCreateReportController().refreshReport(refreshParam);
                    break;
                }
                this.amtColsAutoFix();
                break;
            case "submit":
                this.getOrCreateReportController().submitReport();
                if (this.isDetail()) {
                    BizReportRefreshParam refreshParam = new BizReportRefreshParam(systemId, this.getPageDimMemberIds(), isSmartVersion);
                    refreshParam.setShowSuccessMessage(false);
                    this.getOrCreateReportController().refreshReport(refreshParam);
                    break;
                }
                this.amtColsAutoFix();
                break;
            case "unsubmit":
                this.getOrCreateReportController().unSubmit();
                // After unsubmit, the reload always uses no page dimensions and the non-smart
                // version, whatever ISSMARTVER says.
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, false));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.hideRowByMeta();
                break;
            case "refresh":
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, isSmartVersion));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.hideRowByMeta();
                this.getPageCache().remove("REFRESHING");
                break;
            case "audit":
                this.getOrCreateReportController().audit();
                break;
            case "unaudit":
                // Unaudit is the only operation here that checks the operation result. On failure,
                // the controller and the view are left untouched.
                if (args.getOperationResult().isSuccess()) {
                    this.getOrCreateReportController().unAudit();
                    this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(systemId, null, false));
                    this.visibaleForFromLinkChild();
                    this.checkIfFromView();
                    this.hideRowByMeta();
                }
                break;
            case "viewflowwork": {
                // The report id is read through getValue and toString, so the model must hold a
                // value.
                Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
                if (!WfConfigurationUtil.canRunWorkflow()) {
                    this.getView().showErrorNotification(WFErrorCode.workflowEngineNotConfiguration().getMessage());
                    break;
                }
                AbstractViewFlowchart vfc = new AbstractViewFlowchart();
                vfc.setBillId(billId);
                vfc.setBillIdField("id");
                vfc.setEntityName("fpm_report");
                vfc.showFlowchart(this.getView());
                break;
            }
            case "linksearchchild":
                this.showListOrOpenChild();
                break;
            case "exportexcel": {
                Long reportId = this.getModel().getDataEntity().getLong("reportid");
                AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 is the success flag. item2 is the download target on success and the error
                // message on failure.
                if ((Boolean) exportResult.item1) {
                    this.getView().download((String) exportResult.item2);
                    break;
                }
                this.showErrMessage(Collections.singletonList(exportResult.item2));
                break;
            }
            case "showmapset":
                this.openSmartMappingRule();
                break;
            case "smartplangetval":
                this.smartGetVal();
                break;
            case "trackupop":
                this.trackUp();
                break;
            case "showsmartgetversion":
                this.showSmartGetVersion();
                break;
            case "showinoutcoll":
                this.showInoutColl();
                break;
            case "queryreport":
                this.linkSearchSubReportNeedQuery(isSmartVersion);
                this.rowAndColVisible();
                this.hideRowByMeta();
                break;
            case "dataverify":
                this.handleDataVerifyNotify(args);
                break;
            case "importreport":
                this.showImportForm();
                break;
            case "exporttpl": {
                Long reportPkId = this.getModel().getDataEntity().getLong("reportid");
                // The template export job is dispatched only when the report id is not empty.
                if (EmptyUtil.isNoEmpty(reportPkId)) {
                    this.exportPlanTempl(reportPkId);
                }
                break;
            }
            case "showemptyrow":
                // Show and hide both act on every empty-value row the cell data source reports.
                this.controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            case "hideemptyrow":
                this.controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getCellDataSource().getAllEmptyValRows());
                break;
            default:
                break;
        }
        // 仅暂存状态的单据允许编辑表格
        String status = (String) this.getModel().getValue("billstatus");
        // This runs after every operation, including ones the switch ignores, and reads the status
        // only after the operation has finished. A submit, audit or unsubmit therefore locks or
        // unlocks the sheet to match the bill's new status.
        SheetUtils.lockSheet(this.getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    private void linkSearchSubReportNeedQuery(boolean isSmartVersion) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        String needRequery = this.getPageCache().get("needrequery");
        // A reload happens only on a form opened as linkSearchSub while the cached "needrequery"
        // flag reads true. A missing flag parses to false. The flag is then set to "false", so
        // later queryreport runs only reapply visibility.
        if ("linkSearchSub".equals(pageType) && Boolean.parseBoolean(needRequery)) {
            // The report id comes from the show parameters, not from the model.
            Long reportId = (Long) formShowParameter.getCustomParam("report_id");
            Long systemId = this.getModel().getDataEntity(true).getLong("bodysys.id");
            BizReportQueryParam reportQueryParam = new BizReportQueryParam();
            reportQueryParam.setBodySysId(systemId);
            reportQueryParam.setReportId(reportId);
            reportQueryParam.setSmartVersion(isSmartVersion);
            this.getOrCreateReportController().loadReportByParam(reportQueryParam);
            this.visibaleForFromLinkChild();
            this.checkIfFromView();
            this.getPageCache().remove("REFRESHING");
            this.getPageCache().put("needrequery", "false");
        }
    }

    private boolean isDetail() {
        // A template type cached on the page wins. Otherwise it is read from the report's template
        // backup, and an unknown type number counts as not detail.
        String templateType = this.getCache().get("templatetype");
        if (EmptyUtil.isNoEmpty(templateType)) {
            return TemplateType.isDetail(templateType);
        } else {
            Long billId = Long.valueOf(this.getModel().getValue("reportid").toString());
            DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "templatebak.templatetype", (new QFilter("id", "=", billId)).toArray());
            String templateTypeStr = report.getString("templatebak.templatetype");
            return TemplateType.getByNumber(templateTypeStr) != null && TemplateType.getByNumber(templateTypeStr).isDetail();
        }
    }

    private void exportPlanTempl(Long reportId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("fpm");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs under the current user, organisation and language. The user id is held as a
        // string and parsed to a long here.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(ResManager.loadKDString("模板导出调度任务", "ReportPlanPlugin_15", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportTemplateExportTask");
        Map<String, Object> params = new HashMap();
        // Exactly one report id is passed, as a string.
        params.put("ids", String.valueOf(reportId));
        params.put("tasktype", "number");
        jobInfo.setParams(params);
        // The job form's close result returns to this plugin under "exporttaskcloseback".
        CloseCallBack closeCallBack = new CloseCallBack(this, "exporttaskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("执行模板导出调度任务", "ReportPlanPlugin_16", "tmc-fpm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "pagedim1":
            case "pagedim2": {
                // While the page cache holds the "REFRESHING" marker, page-dimension changes do
                // not trigger a second refresh. The refresh and linked-query paths remove the
                // marker once their reload is done, so later user changes refresh again.
                if (Objects.equals("REFRESHING", this.getPageCache().get("REFRESHING"))) {
                    break;
                }

                Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
                boolean isSmartVersion = isSmartVersionObj != null && (Boolean)isSmartVersionObj;
                this.getOrCreateReportController().refreshReport(new BizReportRefreshParam(this.getModel().getDataEntity().getLong("bodysys.id"), this.getPageDimMemberIds(), isSmartVersion));
                this.visibaleForFromLinkChild();
                this.checkIfFromView();
                this.rowAndColVisible();
                this.hideRowByMeta();
                break;
            }
            default:
                break;
        }
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void refreshBook(Book book) {
        // With no book, only an error is shown, and the cached extents stay as they were.
        if (null == book) {
            String msg = ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
        } else {
            // The row and column extents of the previous render, or 0 when none are cached, go to
            // the initialization generator. Then they are replaced by the new sheet's extents for
            // the next call.
            int maxRow = (Integer)Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
            int maxCol = (Integer)Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
            List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
            List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
            ISpreadCommand spreadCommand = (new ReportInitializationGenerator(maxRows, maxCols)).generatorChain(this.getSpreadCommandInvoker(), book);
            spreadCommand.execCommand();
            FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getMaxRow());
            FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getMaxCol());
        }
    }

    public void updateCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = (new DefaultCellUpdateGenerator(true)).generatorChain(this.getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }
}
