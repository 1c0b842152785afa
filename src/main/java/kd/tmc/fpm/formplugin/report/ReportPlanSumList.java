/*
 * Drives the list of fpm_reportplansum summary records: it checks operations before they run,
 * reacts to their results, and chains follow-up steps through confirm dialogs and form close
 * callbacks. Several flows re-enter the plugin by operation key. beforerecalculateamt leads
 * through two confirms to recalculateamt, which invokes recalculateamttask, which queues a
 * background job. submitsumplan runs rule checks whose result dialog can invoke it again with
 * skipRuleVerify set. The nested SumPlanListDataProvider counts subordinate records for each
 * staged row on every page load and writes the counts and ids into the page cache key number_link,
 * which submitSumPlan and billListHyperLinkClick read later, so their numbers reflect the last
 * loaded page.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.business.task.ReportAsyncOpTask;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.formplugin.common.FpmFilterBaseList;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;

/**
 * @Description: 资金编制汇总表列表
 *
 */
public class ReportPlanSumList extends FpmFilterBaseList implements IReportVerifyView {
    /**
     * Shared helper that opens the link-search views (showReport, showRecord, showRecords and
     * others) and finds report ids of subordinate orgs.
     */
    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();
    private static final String CHANGEDEADLINE = "changedeadline";
    private static final String UPSEARCH = "upsearch";
    private static final String OFFSETRECORD = "offsetrecord";
    private static final String RECORDS = "records";
    /**
     * Upper bound on how many rows recalculateamt accepts; the same number is formatted into the
     * shared rejection tip in beforeRecalculateAmt, so changing it also changes that message.
     */
    private static final int RECALCULATE_AMT_MAX_BILL_NUM = 5;

    private final ITemplateRepository templateRepository = new TemplateRepository();
    private ISumPlanManageService service = new SumPlanManageServiceImpl();
    /**
     * Created lazily by getReportVerifyController with this plugin as its view, so the controller
     * can call back into showVerifyResultDialog.
     */
    private IReportVerifyController verifyController;
    /**
     * Created on first use by getCacheService and then reused for the life of this plugin
     * instance.
     */
    private IFpmPageCacheService cacheService;
    /**
     * Called after each list operation. The switch acts only on a non-null, successful result; the
     * submit fallback, the audit cleanup and the delete refresh run afterwards for any result and
     * do their own checks.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case CHANGEDEADLINE:
                    showParameter();
                    break;
                case UPSEARCH:
                    // getPkId allows one selected row; with more it shows a tip and returns null.
                    Object[] pkId = getPkId();
                    reportPlanSumShowUtil.showReport(this.getView(),pkId);
                    break;
                case OFFSETRECORD:
                    Object[] pkId1 = getPkId();
                    reportPlanSumShowUtil.showRecord(this.getView(),pkId1);
                    break;
                case RECORDS:
                    Object[] pkId2 = getPkId();
                    reportPlanSumShowUtil.showRecords(this.getView(),pkId2);
                    break;
                case "submitsumplan":
                    //汇总个数、预提交的数据状态信息
                    String numberLink = this.getPageCache().get("number_link");
                    JSONObject jsonObject = EmptyUtil.isEmpty(numberLink) ? new JSONObject(0) : new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                    submitSumPlan(jsonObject);
                    break;
                case "exportexcel":
                    exportSumPlanData();
                    break;
                case "execbiasanalys":
                case "execbiasrecord":
                    // The values of getBillNos are read as record ids: each is parsed with
                    // Long.parseLong and opens its own tab, so a non-numeric value throws
                    // NumberFormatException.
                    Map<Object, String> billNos = operationResult.getBillNos();
                    for (String pkVal : billNos.values()) {
                        showExecBiasAnalysForm(Long.parseLong(pkVal));
                    }
                    break;
            }
        }
        // Placed outside the success check because it handles the case where submitsumplan as a
        // whole was not successful.
        processSubmitIfNeed(operateKey, operationResult);
        //审核、反审核存在错误信息时，从成功列表中移除出错单据并刷新列表
        if ("audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            if (operationResult != null && !CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                // Error entries carry the failed record's key; toString then Long.valueOf turns it
                // into the Long form used in getSuccessPkIds, and removeAll edits the result's own
                // list before the list view is refreshed.
                List<Long> errIdList = operationResult.getAllErrorOrValidateInfo().stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
                operationResult.getSuccessPkIds().removeAll(errIdList);
                IListView view = (IListView) this.getView();
                view.refresh();
            }
        }
        // Also outside the success check; it tests the success ids itself.
        afterDeleteSumPlan(operateKey, operationResult);
    }

    /**
     * 当提交操作没有提交成功时，检测是否还有数据可以提交；
     *
     */
    private void processSubmitIfNeed(String operateKey, OperationResult operationResult) {
        if (!Objects.equals(operateKey, "submitsumplan")) {
            return;
        }
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess()) {
            return;
        }
        // Ids that passed the first submitsumplan run even though the run as a whole failed; with
        // none, nothing is retried.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }
        // The standard submit operation is run for those ids through OperationServiceHelper, not
        // through the view, so no confirm dialog from submitSumPlan appears for them.
        OperationResult result = OperationServiceHelper.executeOperate("submit", "fpm_reportplansum",
                successPkIds.toArray(new Object[0]), OperateOption.create());
        ValidateResultCollection validateResult = result.getValidateResult();
        // Validation errors of the second run are added to the first result so both sets reach the
        // user.
        validateResult.getValidateErrors().forEach(v -> operationResult.getValidateResult().addValidateError(v.getValidatorKey(), v));
        // Keeps only ids that succeeded in both runs: first-run success ids [1, 2] and second-run
        // success ids [1] leave [1].
        operationResult.getSuccessPkIds().removeIf(id -> !result.getSuccessPkIds().contains(id));
        IListView view = (IListView) this.getView();
        view.refresh();
    }


    /**
     * Opens fpm_execbiasanalys in edit status for one record id in a new main tab;
     * afterDoOperation calls it once per returned id.
     */
    private void showExecBiasAnalysForm(Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("fpm_execbiasanalys");
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Decides whether the submit operation needs a confirm first. Rows are taken in selection
     * order. The first row that passes the checks below and has a positive unreported count shows
     * a confirm with callback id "submit", so confirmCallBack invokes submit on Yes, and the loop
     * stops. If no such row exists, submit runs at once. Example: rows A with 0 and B with 3
     * unreported give the confirm for B; row A alone gives a direct submit.
     */
    private void submitSumPlan(JSONObject jsonObject) {
        ListSelectedRowCollection collection = this.getSelectedRows();
        int sbnextnum = 0;
        Map<Long, Boolean> map = querySummaryConfigAllowSubmit();
        for (ListSelectedRow selectedRow : collection) {
            // Rows absent from the map were not staged, rows mapped to false have allowsubmit
            // turned off in their summary config, and rows with no cached entry have no counts;
            // all three kinds are skipped.
            Object focusRowPkId = selectedRow.getPrimaryKeyValue();
            // 仅处理暂存且汇总配置允许提交的单据
            if (!map.containsKey(focusRowPkId) || !map.getOrDefault(focusRowPkId, Boolean.TRUE)) {
                continue;
            }
            JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
            if (Objects.isNull(js)) {
                continue;
            }
            // sbnextnum holds the count of the last row examined, and the check after the loop
            // relies on the break leaving it positive when a confirm was shown.
            sbnextnum = js.getIntValue("unreportedplannum");
            if (sbnextnum > 0) {
                String notifyMessage = String.format(ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？",
                        "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), selectedRow.getBillNo(), sbnextnum);
                this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                break;
            }
        }
        if (sbnextnum <= 0) {
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * 查询所选暂存汇总单对应的汇总配置是否允许提交
     *
     */
    private Map<Long, Boolean> querySummaryConfigAllowSubmit() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are cast to Long, so a key of another type throws ClassCastException.
        List<Long> summaryRecordIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Long.class::cast).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(summaryRecordIds)) {
            return Collections.emptyMap();
        }
        String selectFields = String.join(",", "id", "reporttype", "bodysys", "billstatus");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_reportplansum", selectFields, new QFilter[]{new QFilter("id", "in", summaryRecordIds)});
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyMap();
        }
        //①汇总预算单据类型的单据状态=暂存
        List<DynamicObject> stageBillList = dynamicObjectCollection.stream().filter(dy -> Objects.equals(dy.getString("billstatus"), BillStatusEnum.STAGE.getCode())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(stageBillList)) {
            return Collections.emptyMap();
        }
        //单据体系总是一样的
        Long systemId = stageBillList.get(0).getLong("bodysys");
        // Maps each staged record id to its report type id; for a duplicated id the first row
        // wins.
        Map<Long, Long> sumRecordIdReportTypeIdMap =
                stageBillList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("reporttype"), (a, b) -> a));

        // Report types of a config are read through the sumreporttype fbasedataid.id path, used
        // both in the filter and when reading each row back.
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        String selectFieldsSumConfig = String.join(",", reportTypeProp, "allowsubmit");
        // Only enabled configs (enable = "1") of this body system that list one of the staged
        // rows' report types are read.
        QFilter qFilter = new QFilter("bodysys", "=", systemId).and(
                new QFilter(reportTypeProp, "in", new HashSet<>(sumRecordIdReportTypeIdMap.values()))
        ).and("enable", "=", "1");
        DynamicObjectCollection dc = QueryServiceHelper.query("fpm_summaryconfig", selectFieldsSumConfig,
                new QFilter[]{qFilter});

        // A report type found in several configs keeps the allowsubmit value of the first row
        // returned.
        Map<Long, Boolean> reportTypeAllowSubmitMap = dc.stream().collect(Collectors.toMap(dy -> dy.getLong(reportTypeProp), dy -> dy.getBoolean("allowsubmit"), (a, b) -> a));
        Map<Long, Boolean> sumRecordAllowSubmitMap = new HashMap<>(selectedRows.size());
        for (Map.Entry<Long, Long> entry : sumRecordIdReportTypeIdMap.entrySet()) {
            Long reportTypeId = entry.getValue();
            Boolean allowSubmit = reportTypeAllowSubmitMap.get(reportTypeId);
            // A staged record whose report type has no enabled config is logged and treated as
            // allowed, so every staged record gets an entry in the result.
            if (allowSubmit == null) {
                logger.warn("汇总编制：{}对应的编报类型查不到汇总参数。",entry.getKey());
                allowSubmit = Boolean.TRUE;
            }
            sumRecordAllowSubmitMap.put(entry.getKey(), allowSubmit);
        }
        return sumRecordAllowSubmitMap;
    }


    /**
     * For each selected record this builds three maps keyed by record id: the SumPlanHeader, the
     * page dimension member ids taken from the loaded report data, and an AnalysisHeader for each
     * attached analysis template. SumPlanFormsExportImpl receives these maps with the selected id
     * set. On success the view downloads item2 of the result; otherwise item2 is shown as the
     * error text. beforeExportSumPlanData has limited the selection before this runs.
     */
    private void exportSumPlanData() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());

        DynamicObject[] load = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
        Map<Long, Map<Long, AnalysisHeader>> headerMap = new HashMap<>(1);
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);

        for (DynamicObject sumPlan : load) {
            Long reportId = sumPlan.getLong("id");
            Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
            Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
            SumPlanHeader sumPlanHeader = getSumPlanHeader(sumPlan);
            // The data manager is loaded with the cache service instance from getCacheService, the
            // same one for every record in the loop.
            FpmOperateResult<IReportDataManagerV2> result = service.load(reportId, systemId, sumPlanHeader, getCacheService(this.getView().getPageId()));
            IReportDataManagerV2 manager = result.getData();
            ReportCalcModel currCalcModel = manager.getCurrCalcModel();
            ReportTemplate reportTemplate = manager.getReportTemplate();
            List<Long> pageDimS = this.refreshPageDim(currCalcModel.getPageDimValList(), reportOrgId, reportTemplate);

            pageDimMemberIdMap.put(reportId, pageDimS);
            DynamicObjectCollection templates = sumPlan.getDynamicObjectCollection("attachtpl");
            Map<Long, AnalysisHeader> templateMap = new HashMap<>(templates.size());
            for (DynamicObject template : templates) {
                DynamicObject templateDy = template.getDynamicObject("fbasedataid");
                Long templateId = templateDy.getLong("id");
                AnalysisHeader header = new AnalysisHeader();
                // A template whose header cannot be built (missing required fields or too many
                // rows) is left out of this record's template map.
                boolean isSuccess = getAnalysisHeader(header, reportTemplate, templateId, sumPlan);
                if (!isSuccess) {
                    continue;
                }
                templateMap.put(templateId, header);
            }
            headerMap.put(reportId, templateMap);
            reportHeaderMap.put(reportId, sumPlanHeader);
        }

        try {
            AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(new HashSet<>(selectedIdList), reportHeaderMap, headerMap, pageDimMemberIdMap);
            Tuple<Boolean, String> exportResult = exportExcel.export();

            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                this.getView().showErrorNotification(exportResult.item2);
            }
        } catch (Exception e) {
            // The exception is logged with its stack trace and rethrown unchanged.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Builds the export header for one summary. Data status is 2 when offsetornot is set and 1
     * otherwise. showApprovedAmt is true only when a summary config exists, an entry for this
     * record's report org uses SUM_AND_CHECK_MAIN_LIMIT, and planstatus is not EFFECTIVE. Example:
     * a matching entry on an effective plan still ends with false.
     */
    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan) {
        Long systemId = (Long) sumPlan.getDynamicObject("bodysys").getPkValue();
        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        boolean offsetOrNot = sumPlan.getBoolean("offsetornot");
        sumPlanHeader.setDataStatus(offsetOrNot ? 2 : 1);
        Long reportTypeId = (Long) sumPlan.getDynamicObject("reporttype").getPkValue();
        // Long.valueOf needs originalreportids to hold a single numeric id here, or
        // NumberFormatException is thrown.
        String originalReportIdStr = sumPlan.getString("originalreportids");

        ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(Long.valueOf(originalReportIdStr));
        boolean showlimit = false;
        //没有维护汇总配置，默认为汇总金额
        if (!EmptyUtil.isEmpty(sumPlanParamConfig)) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                // Entries for other orgs are ignored; the first entry for this org with the
                // main-limit check ends the search.
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (checkSubLimitType != null) {
                    //汇总并校验主额度时，显示批复金额
                    if (SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT.getValue().equals(checkSubLimitType.getNumber())) {
                        showlimit = true;
                        break;
                    }
                }
            }
            //已生效的计划不显示批复金额
            String planStatus = sumPlan.getString("planstatus");
            if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }

    /**
     * Turns the page dimension values of the loaded report into member ids for the export. Each
     * value is matched to a template page dimension whose member scope contains it. For the
     * dimension named as the report org, the record's own report org id is taken instead of the
     * value. Values found in no scope are dropped, and the result follows the order of
     * reportCalcVals. Example: scopes {10, 11} for the org dimension and {20} for another, with
     * values 11 and 20, give [reportOrgId, 20].
     */
    public List<Long> refreshPageDim(List<ReportCalcVal> reportCalcVals, Long reportOrgId, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<Long> pageDimS = new ArrayList<>(2);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            // Keys run custompagemember1, custompagemember2 and so on; lookups walk every entry of
            // the HashMap, whose order is not defined, so a value lying in two scopes may match
            // either dimension.
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            // Each value is read through toString and Long.valueOf, so a non-numeric value throws
            // NumberFormatException.
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                List<Long> ids = entry.getValue().getMemberScope();
                if (ids.contains(id)) {
                    // The dimension name must equal the text loaded for resource
                    // ReportPlanSumList_6; any other name keeps the value itself.
                    if (ResManager.loadKDString("编报主体", "ReportPlanSumList_6", "tmc-fpm-formplugin", new Object[0]).equals(reportCalcVal.getDimensionName())) {
                        pageDimS.add(reportOrgId);
                        break;
                    }
                    pageDimS.add(id);
                    break;
                }
            }
        }
        return pageDimS;
    }

    /**
     * Returns the selected primary keys for the link-search operations. More than one selected row
     * gives a tip and null; no selection gives an empty array.
     */
    private Object[] getPkId() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();
        if (primaryKeys.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录进行联查。", "ReportPlanSumList_1", "tmc-fpm-formplugin", new Object[0]));
            return null;
        }
        return primaryKeys;
    }

    /**
     * 批量修改申报截止时间，所选单据须为同一编报期间，否则进行提示。
     */
    private void showParameter() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();

        DynamicObject[] load = TmcDataServiceHelper.load(primaryKeys, MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
        // All records are compared with the first one's reportperiod.number; any difference stops
        // with a tip before the dialog opens.
        String number = load[0].getString("reportperiod.number");
        if (!Arrays.stream(load).allMatch(e -> number.equals(e.getString("reportperiod.number")))) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选同一个编报类型以及同一个编报期间下的资金计划单据，进行批量变更处理。", "ReportPlanSumList_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("fpm_modifydeclaretime");
        // The dialog gets the selected keys and the entity name; its result is handled in
        // closedCallBack under the "closecallback_decalre_time" id.
        showParameter.setCustomParam("modify_declare_time", primaryKeys);
        showParameter.setCustomParam("theForm", "fpm_reportplansum");
        showParameter.setCloseCallBack(new CloseCallBack(this, "closecallback_decalre_time"));
        this.getView().showForm(showParameter);
    }

    /**
     * Routes dialog close results by action id: either a new declare deadline from the modify
     * dialog, or the rule check result from showVerifyResultDialog.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "closecallback_decalre_time":
                Object returnData = event.getReturnData();
                // A null return means the dialog closed without a value, and nothing is changed.
                if (null != returnData) {
                    ListSelectedRowCollection selectedRows = this.getSelectedRows();
                    // The selection is read again at close time, not taken from the keys passed to
                    // the dialog.
                    Object[] primaryKeys = selectedRows.getBillListSelectedRowCollection().getPrimaryKeyValues();
                    DynamicObject[] load = TmcDataServiceHelper.load(primaryKeys, MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
                    // Every loaded summary's originalreportids is split on commas, and all those
                    // fpm_report records get the new deadline.
                    Set<Long> collect = Arrays.stream(load).flatMap(e -> Arrays.stream(e.getString("originalreportids").split(","))).map(e -> Long.valueOf(e)).collect(Collectors.toSet());
                    // Example: originalreportids "101,102" and "102,103" give the set {101, 102,
                    // 103}. Each loaded fpm_report gets the returned object as declaredeadline,
                    // and all are saved in one call before the list refreshes.
                    DynamicObject[] dy = TmcDataServiceHelper.load(collect.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
                    Arrays.stream(dy).forEach(o -> o.set("declaredeadline", returnData));
                    TmcDataServiceHelper.save(dy);
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "ReportPlanSumList_2", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            //校验结果窗口关闭后，根据校验结果决定是否继续提交
            case "dataverify":
                // The boolean returned by dataVerify is not used here; any further submit happens
                // inside it.
                dataVerify(event);
                break;
                default:
        }
    }

    /**
     * Turns a Yes in each confirm into the next operation. "submit" runs submit. "audit" sets the
     * confirmAudit page cache flag to "1" and runs audit. "beforedeletesumplan" runs
     * deletesumplan. Any answer other than Yes ends the chain with no action.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("submit");
        }
        if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
            this.getView().getPageCache().put("confirmAudit", "1");
            this.getView().invokeOperation("audit");
        }
        if (Objects.equals(callBackId, "beforedeletesumplan") && Objects.equals(result, MessageBoxResult.Yes)) {
            this.getView().invokeOperation("deletesumplan");
        }
        // Recalculation needs two Yes answers. The first opens a second warning under
        // recalculate_amt_confirm_2_callback, and only that Yes invokes recalculateamt, which
        // beforeRecalculateAmt then validates.
        if (Objects.equals(callBackId, "recalculate_amt_confirm_1_callback") && Objects.equals(result, MessageBoxResult.Yes)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_2_callback", this);
            this.getView().showConfirm(ResManager.loadKDString("该操作应谨慎！请确认额度重算时间段内（预估至少半小时），本级及所有下级组织当期的单据均不会发生计划调整审核、预占及实际数控制写入等操作！",
                    "ReportPlanSumList_13", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            return;
        }
        if (Objects.equals(callBackId, "recalculate_amt_confirm_2_callback") && Objects.equals(result, MessageBoxResult.Yes)) {
            this.getView().invokeOperation("recalculateamt");
            return;
        }

    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    /**
     * These overrides give FpmFilterBaseList this list's entity number and the names of its body
     * system and report org fields.
     */
    @Override
    protected String getAuthEntityName() {
        return "fpm_reportplansum";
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
    protected boolean authSystemManager() {
        return true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Limits rows to report orgs returned by getAuthMemberOrgIds.
        qFilters.add(new QFilter("reportorg", "in", this.getAuthMemberOrgIds()));
        // When the page cache holds tipFlag "true", the always-false condition 1 != 1 is added, so
        // the list shows no rows at all.
        if (this.getPageCache().get("tipFlag") != null && "true".equals(this.getPageCache().get("tipFlag"))) {
            qFilters.add(new QFilter("1", "!=", 1));
        }
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 从联查主界面过来时，过滤器容器中的条件不生效，只用联查时带来的过滤条件
        LinkSearchSubFormHelper.removeListFilterContainerFilters(formShowParameter, e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The custom param param_from_link_search_child marks a list opened from the link-search
        // main form; a missing value counts as false.
        Boolean isFormLinkSearchChild = (Boolean) getView().getFormShowParameter().getCustomParam("param_from_link_search_child");
        if (Objects.nonNull(isFormLinkSearchChild) && isFormLinkSearchChild) {
            // 从联查主界面过来时不需要显示过滤面板，也不需要其他功能按钮
            this.getView().setVisible(Boolean.FALSE, "filtercontainerap", "submit", "audit", "baritemap");
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }
    }

    /**
     * Swaps in SumPlanListDataProvider, so each page load fills the count fields and rewrites
     * number_link.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new SumPlanListDataProvider((IListView) this.getView()));
    }


    /**
     * Handles clicks on three columns. For subplannum and subsumplannum, the default link is
     * cancelled and the ids come from the focused row's number_link entry. When the cache or the
     * row's entry is missing, as for rows that are not staged, the ids are queried from the
     * summary config instead. The ids then open a report list or a summary list; an empty result
     * opens nothing. For billno, the default open is cancelled only when no summary config exists.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList list = this.getControl("billlistap");
        Object focusRowPkId = list.getFocusRowPkId();
        List<String> reportBillIds = new ArrayList<>(2);
        String numberLink = this.getPageCache().get("number_link");

        //联查下级编制
        if ("subplannum".equals(fieldName)) {
            args.setCancel(true);
            if (EmptyUtil.isEmpty(numberLink)) {
                reportBillIds = findSubPlanIds(reportBillIds, focusRowPkId);
            } else {
                JSONObject jsonObject = new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
                if (EmptyUtil.isEmpty(js)) {
                    reportBillIds = findSubPlanIds(reportBillIds, focusRowPkId);
                } else {
                    // The entry holds the id strings that addCountInfo stored for this column,
                    // read back as a JSON array.
                    reportBillIds = (List<String>) js.get(fieldName);
                }
            }
            if (EmptyUtil.isNoEmpty(reportBillIds)) {
                List<Long> reportIds = reportBillIds.stream().map(Long::parseLong).collect(Collectors.toList());
                reportPlanSumShowUtil.showHyperList(this.getView(), reportIds);
            }
        } else if ("subsumplannum".equals(fieldName)) {
            args.setCancel(true);
            if (EmptyUtil.isEmpty(numberLink)) {
                reportBillIds = finsSubSumPlanIds(focusRowPkId, reportBillIds);
            } else {
                JSONObject jsonObject = new JSONObject(JSONObject.parseObject(numberLink, HashMap.class));
                JSONObject js = jsonObject.getJSONObject(String.valueOf(focusRowPkId));
                if (EmptyUtil.isEmpty(js)) {
                    reportBillIds = finsSubSumPlanIds(focusRowPkId, reportBillIds);
                } else {
                    reportBillIds = (List<String>) js.get(fieldName);
                }
            }
            if (EmptyUtil.isNoEmpty(reportBillIds)) {
                Set<Long> reportSumIds = reportBillIds.stream().map(Long::parseLong).collect(Collectors.toSet());
                reportPlanSumShowUtil.showReportPlan(this.getView(), reportSumIds);
            }
        } else if ("billno".equals(fieldName) && !checkIfSumPlanParamConfigExist(focusRowPkId)) {
            args.setCancel(true);
        }
    }


    /**
     * 校验汇总参数配置是否存在
     */
    private boolean checkIfSumPlanParamConfigExist(Object focusRowPkId) {
        // Looks up the config from the record's originalreportids. When none is found, the error
        // names the record's body system and false makes the caller cancel the bill open.
        DynamicObject sumPlan = QueryServiceHelper.queryOne("fpm_reportplansum", "bodysys.id,bodysys.name,reporttype.id,originalreportids", new QFilter("id", "=", focusRowPkId).toArray());
        SumPlanParamConfig sumPlanParamConfig = getSumPlanParamConfig(sumPlan);
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”体系中没有可用的汇总参数配置记录，请确认。", "ReportPlanList_15", "tmc-fpm-formplugin", new Object[0]), sumPlan.getString("bodysys.name")));
            return false;
        }
        return true;
    }

    /**
     * 查找下级汇总编制
     *
     */
    private List<String> finsSubSumPlanIds(Object focusRowPkId, List<String> reportBillIds) {
        // Finds summary records of subordinate orgs. It locates the config entry for this record's
        // report org, takes the org of every descendant marked as a sum audit node, and queries
        // fpm_reportplansum for those orgs in the same period and body system. Without a config,
        // the passed list is returned unchanged.
        DynamicObject sumPlan = QueryServiceHelper.queryOne("fpm_reportplansum", "bodysys.id,reporttype.id,reportorg.id,reportperiod.id,originalreportids",
                new QFilter("id", "=", focusRowPkId).toArray());
        SumPlanParamConfig sumPlanParamConfig = getSumPlanParamConfig(sumPlan);
        if (!EmptyUtil.isEmpty(sumPlanParamConfig)) {
            Long reportOrgId = sumPlan.getLong("reportorg.id");
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Set<Long> orgSubSumPlan = new HashSet<>(2);
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                    if (paramConfigInfo.isSumAuditNode()) {
                        orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                    }
                }
            }
            // Example: descendants X (sum audit node) and Y (not) put only X's org into this
            // filter; Y is covered by findSubPlanIds.
            QFilter sumQFilter = new QFilter("reportorg", "in", orgSubSumPlan);
            sumQFilter.and("reportperiod", "=", sumPlan.getLong("reportperiod.id"));
            sumQFilter.and("bodysys", "=", sumPlan.getLong("bodysys.id"));
            List<Object> subSumPlans = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", new QFilter[]{sumQFilter}, null, -1);
            reportBillIds = subSumPlans.stream().map(Object::toString).collect(Collectors.toList());
        }
        return reportBillIds;
    }

    /**
     * 获取下级编报编制
     *
     */
    private List<String> findSubPlanIds(List<String> reportPlanBillIds, Object focusRowPkId) {
        // Counterpart of finsSubSumPlanIds for plan records: descendants that are not sum audit
        // nodes supply the orgs, and reportPlanSumShowUtil.getReportId turns them into report ids.
        // SumPlanCounter.addDownLevelReportOrgId splits the orgs by isSumAuditNode in the same
        // way, so the links and the counts start from the same org sets.
        DynamicObject sumPlan = QueryServiceHelper.queryOne("fpm_reportplansum", "bodysys.id,reporttype.id,reportorg.id,reportperiod.id,originalreportids",
                new QFilter("id", "=", focusRowPkId).toArray());
        SumPlanParamConfig sumPlanParamConfig = getSumPlanParamConfig(sumPlan);
        if (!EmptyUtil.isEmpty(sumPlanParamConfig)) {
            Long reportOrgId = sumPlan.getLong("reportorg.id");
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Set<Long> orgSubPlan = new HashSet<>(2);
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                    if (!paramConfigInfo.isSumAuditNode()) {
                        orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                    }
                }
            }

            List<Long> reportIds = reportPlanSumShowUtil.getReportId(sumPlan, orgSubPlan);
            reportPlanBillIds = reportIds.stream().map(Object::toString).collect(Collectors.toList());
        }
        return reportPlanBillIds;
    }


    private SumPlanParamConfig getSumPlanParamConfig(DynamicObject sumPlan) {
        // Like getSumPlanHeader, this reads originalreportids as one Long id.
        String originalReportIdStr = sumPlan.getString("originalreportids");
        ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        return iSummaryConfigService.getSummaryParamConfig(Long.valueOf(originalReportIdStr));
    }

    /**
     * Runs checks and confirms before list operations; setting cancel on the args stops the
     * operation. For submitsumplan, the rule checks run unless the operation option skipRuleVerify
     * is "true", which dataVerify sets when it invokes submission again after the check dialog.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "exportexcel":
                beforeExportSumPlanData(args);
                break;
            case "submitsumplan":
                // The default "false" makes the rule checks run for a normal click.
                String skipRuleVerify = source.getOption().getVariableValue("skipRuleVerify", "false");
                //没有跳过校验，则执行校验数据操作
                if (!Boolean.parseBoolean(skipRuleVerify)) {
                    List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = initRuleCheckDTO();
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        getReportVerifyController().ruleCheck(checkDTO, args);
                        // 校验不通过时不再继续校验
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "execbiasanalys":
                // Only one record may be analysed at a time; selecting more cancels the operation
                // with a tip.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持选择一笔记录发起执行偏差分析。", "ReportPlanList_4", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            //删除资金计划汇总表时需要联动删除关联的资金计划表
            case "beforedeletesumplan":
                beforeDeleteSumPlan(args);
                break;
            // All three recalculation steps share one handler, which tells them apart by operation
            // key.
            case "beforerecalculateamt":
            case "recalculateamt":
            case "recalculateamttask":
                beforeRecalculateAmt(args);
                break;
            default:
        }

    }

    /**
     * Builds the rule-check requests for the selected summaries from their org, period, report
     * type and originalreportids fields. batchCommit is true when more than one row is selected.
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        String selectFields = "id,originalreportids,reportorg.id,reportorg.name,reportperiod.id,reportperiod.name,reporttype.id";
        DynamicObjectCollection planSumList = QueryServiceHelper.query(
                "fpm_reportplansum", selectFields,
                new QFilter("id", "in", selectedIdList).toArray());
        IReportVerifyController verifyController = getReportVerifyController();
        boolean batchCommit = selectedIdList.size() > 1;
        return ReportRuleCheckHelper.initRuleCheckDTOForSumPlan(planSumList, verifyController, null, batchCommit,Boolean.FALSE);
    }

    /**
     * 资金汇总编制导出前置校验，只允许小于300个单据导出；
     *
     */
    private void beforeExportSumPlanData(BeforeDoOperationEventArgs args) {
        // Each failed check overwrites errMsg, so only the last failing check's message is shown,
        // and the operation is cancelled if any check failed. 301 or more rows fail and exactly
        // 300 pass. Example: 301 rows from two periods of one summary type show the period
        // message.
        String errMsg = null;
        //1. 汇总单导出时，最多允许导出小于300个汇总单的数据；
        if (args.getListSelectedData().size() > 300) {
            errMsg = ResManager.loadKDString("当前仅支持导出小于300条的编制数据。", "ReportPlanSumList_3", "tmc-fpm-formplugin", new Object[0]);
        }
        //  2. 汇总编制记录的编报期间必须相同；
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> selectedIdList = selectedRows.stream().map(c -> (Long) c.getPrimaryKeyValue()).collect(Collectors.toList());
        //查询出数据库数据
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_reportplansum", "reportperiod.id,summarytype",
                new QFilter("id", "in", selectedIdList).toArray());
        //查询编报期间，要唯一
        Set<Long> periodIds = reports.stream().map(r -> r.getLong("reportperiod.id")).collect(Collectors.toSet());
        if (periodIds.size() > 1) {
            errMsg = ResManager.loadKDString("操作失败，仅支持批量导出同一个编报期间的汇总编制表，请再次确认需要导出的资金汇总编制表范围。", "ReportPlanSumList_4", "tmc-fpm-formplugin", new Object[0]);
        }
        //汇总类型须唯一，且不能为调整计划汇总
        Set<String> summarytypes = reports.stream().map(r -> r.getString("summarytype")).collect(Collectors.toSet());
        if (summarytypes.size() > 1 || summarytypes.contains(SumPlanSumType.CHANGEPLAN.getNumber())) {
            errMsg = ResManager.loadKDString("操作失败，请选择汇总类型=计划编制汇总的单据进行批量导出，请确认单据范围。", "ReportPlanSumList_5", "tmc-fpm-formplugin", new Object[0]);
        }

        if (EmptyUtil.isNoEmpty(errMsg)) {
            args.setCancel(true);
            this.getView().showErrorNotification(errMsg);
        }
    }

    /**
     * Created on first call and reused; passing this makes the controller report results through
     * this plugin's IReportVerifyView methods.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return verifyController;
    }


    /**
     * Fills header in place for one analysis template and returns whether it can be exported. It
     * fails when the record lacks required fields, or when the number of orgs times the number of
     * subjects exceeds ReportPlanSumUtil.MAX_QUERY_ROW_COUNT; for instance, 3 orgs and 50 subjects
     * give 150, which is compared with that limit. The analysis template comes from
     * loadTemplateBak, and its filter conditions decide the members.
     */
    private boolean getAnalysisHeader(AnalysisHeader header, ReportTemplate reportTemplate, Long analysisTemplateId, DynamicObject sumPlan) {
        if (!ReportPlanSumUtil.checkRequiredField(sumPlan)) {
            return false;
        }
        //填充公共信息
        ReportPlanSumUtil.fillHeader(header, sumPlan);
        //加载模版
        ReportTemplate analysisTemplate = templateRepository.loadTemplateBak(analysisTemplateId);
        Set<Long> filterMemberSet = ReportPlanSumUtil.getFilterConditions(analysisTemplate, sumPlan);
        //填充成员
        ReportPlanSumUtil.fillMembers(filterMemberSet, header, reportTemplate, analysisTemplate, sumPlan);
        //未填充组织时，使用编报主体
        DynamicObject org = sumPlan.getDynamicObject("reportorg");
        if (CollectionUtils.isEmpty(header.getOrg())) {
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }
        int subjectSize = ReportPlanSumUtil.getSubjectSize(header, sumPlan);
        // Checked after the org fallback, so a header with no org members counts as one org.
        if (header.getOrg().size() * subjectSize > ReportPlanSumUtil.MAX_QUERY_ROW_COUNT) {
            return false;
        }
        return true;
    }
    /**
     * Called through the verify controller. It opens fpm_reportrulechecknotify modally with the
     * controller's parameters, and the dialog's close returns through closedCallBack as
     * "dataverify" into dataVerify.
     */
    @Override
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);

        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    @Override
    public void showErrMessage(List<String> list) {

    }

    @Override
    public void showSuccessMessage(String s) {

    }

    /**
     * 获取缓存服务
     *
     * @param pageId 页面ID
     * @return 缓存服务
     */
    protected IFpmPageCacheService getCacheService(String pageId) {
        // Only the page id of the first call is used; later calls get the same instance whatever
        // id they pass.
        if (null == cacheService) {
            cacheService = new FpmPageCacheService(pageId);
        }
        return cacheService;
    }


    /**
     * 删除资金汇总计划表之前，先二次确认
     */
    private void beforeDeleteSumPlan(BeforeDoOperationEventArgs args) {
        // beforedeletesumplan never deletes anything itself. It is always cancelled after the
        // confirm is shown, and deletesumplan runs from confirmCallBack only on Yes.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("beforedeletesumplan", this);
        this.getView().showConfirm(ResManager.loadKDString("本次操作将会联动删除同一编报主体下的主子表关联单据，请确认是否执行删除。",
                "ReportPlanSumList_7", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        args.setCancel(true);
    }

    /**
     * Three operation keys pass through here in order. beforerecalculateamt only opens the first
     * confirm and is cancelled. recalculateamt checks the selection: at most
     * RECALCULATE_AMT_MAX_BILL_NUM rows, one report period, at least one plan with status ENABLE,
     * and all report orgs on one level of the summary config. recalculateamttask is cancelled and
     * queues the background job instead.
     */
    private void beforeRecalculateAmt(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 1. 前置二次确认框
        if (Objects.equals(operateKey, "beforerecalculateamt")) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("recalculate_amt_confirm_1_callback", this);
            this.getView().showConfirm(ResManager.loadKDString("该操作应谨慎，请在下班后或非业务办理高峰期进行！此外，鉴于该操作将会重算对应计划表内的关联数据，请先确保所依赖的末级数据正确。",
                    "ReportPlanSumList_8", "tmc-fpm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            args.setCancel(true);
            return;
        }
        //2. 选中的资金计划汇总单据数量不允许超过5张；
        if (Objects.equals(operateKey, "recalculateamt")) {
            //先判断：选中的资金计划汇总单据数量不允许超过N张；
            Object[] primaryKeys = getSelectedRows().getPrimaryKeyValues();
            // Example: six selected rows exceed the limit of five and cancel with the shared tip.
            if (primaryKeys.length > RECALCULATE_AMT_MAX_BILL_NUM) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。", "ReportPlanSumList_9", "tmc-fpm-formplugin", new Object[0]),
                        RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }
            //2.选择的汇总单据的编报期间是否相同
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", primaryKeys));
            String selectFields = String.join(",", "id", "reportorg.id"
                    , "reportperiod.id", "planstatus", "originalreportids");
            DynamicObjectCollection load = QueryServiceHelper.query("fpm_reportplansum", selectFields, qFilters.toArray(new QFilter[0]));
            Set<Long> reportPeriodIdSet = load.stream().map(dy -> dy.getLong("reportperiod.id")).collect(Collectors.toSet());
            // The same tip text covers the count, period and level failures.
            if (reportPeriodIdSet.size() > 1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。", "ReportPlanSumList_9", "tmc-fpm-formplugin", new Object[0]),
                        RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }
            //3.所选单据中至少有一张计划状态为【已生效】；
            boolean noneMatchEnableReport = load.stream().noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
            if (noneMatchEnableReport) {
                this.getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已生效的计划表执行数据修复。", "ReportPlanSumList_10",
                        "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //4. 汇总单必须为同一汇总层级下的单据
            //4.1 查找所有的汇总配置是同一个，因此只需要拿到一个符合条件的单据，获取对应的汇总配置即可
            Long enableSumReportId = load.stream().filter(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")))
                    .map(dy -> dy.getString("originalreportids"))
                    .map(Long::parseLong).findAny().get();
            //4.2 获取对应的汇总配置
            ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(enableSumReportId);
            //4.3 获取汇总层级--级次；
            Map<Long, Integer> org2LevelMap = sumPlanParamConfig.getConfigInfoList().stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::getLevel));
            //4.4 获取编制组织所属级次
            Set<Integer> orgLevelSet = load.stream().map(dy -> dy.getLong("reportorg.id"))
                    .map(org2LevelMap::get)
                    .collect(Collectors.toSet());
            // Once this last check passes, recalculateamttask is invoked; recalculateamt itself is
            // not cancelled, and the job is queued by that nested operation.
            if (orgLevelSet.size() > 1) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。", "ReportPlanSumList_9", "tmc-fpm-formplugin", new Object[0]),
                        RECALCULATE_AMT_MAX_BILL_NUM));
                args.setCancel(true);
                return;
            }
            // 5. 校验通过后执行异步重算操作
            this.getView().invokeOperation("recalculateamttask");
        }
        //6. 发送异步任务
        if (Objects.equals(operateKey, "recalculateamttask")) {
            Object[] primaryKeys = getSelectedRows().getPrimaryKeyValues();
            // recalculateamttask is always cancelled, so the job below does the work; the keys are
            // cast to Long for it.
            args.setCancel(true);
            asyncRecalculateAmt(Arrays.stream(primaryKeys).map(pk -> (Long) pk).collect(Collectors.toList()));
            this.getView().showSuccessNotification(ResManager.loadKDString("已开始执行计划额度重算任务，请稍后查看。",
                    "ReportPlanSumList_14",
                    "tmc-fpm-formplugin", new Object[0]));
        }

    }

    /**
     * 发起数据修复任务
     */
    private void asyncRecalculateAmt(List<Long> ids) {
        // Queues a realtime job that runs ReportAsyncOpTask with the ids, entity number
        // fpm_reportplansum, operation key recalculateamttask, page id and app id. It shows
        // JobForm's progress window, which can be moved to the background but not stopped.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname(ReportAsyncOpTask.class.getName());
        jobInfo.setName(ResManager.loadKDString("额度重算任务",
                "ReportPlanSumList_11",
                "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(Boolean.FALSE);

        // The job runs under the current request's user, org and language.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行额度重算任务",
                "ReportPlanSumList_12",
                "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setId(GlobalIdUtil.genStringId());
        // Initial capacity 8 with load factor 1 holds the five params without resizing.
        Map<String, Object> params = new HashMap<>(8, 1);
        params.put("ids", ids);
        params.put("entityNumber", "fpm_reportplansum");
        params.put("opKey", "recalculateamttask");
        params.put("pageId", this.getView().getPageId());
        params.put("appId", this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);
        //    异步容器，进度条
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName(ReportImportDataClickTask.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 删除资金汇总表成功后清空选择并刷新列表
     */
    private void afterDeleteSumPlan(String operateKey, OperationResult operationResult) {
        // A refresh follows only when at least one record was deleted; clearSelection drops the
        // old selection before the list reloads.
        if (Objects.equals("deletesumplan", operateKey) && !Objects.isNull(operationResult) && !CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            IListView view = (IListView) this.getView();
            view.clearSelection();
            view.refresh();
        }
    }

    /**
     * Wraps the standard list provider. After each page of rows is read, it counts subordinate
     * records for the staged rows and sets subplannum, subsumplannum, reportedplannum and
     * unreportedplannum on those rows. It also stores the ids in number_link in the list's page
     * cache.
     */
    static class SumPlanListDataProvider extends ListDataProvider {
        private final IListView listView;

        public SumPlanListDataProvider(IListView listView) {
            this.listView = listView;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dc = super.getData(start, limit);
            // Cleared first, so a page with no rows or no staged rows leaves number_link empty,
            // and billListHyperLinkClick then queries instead.
            listView.getPageCache().put("number_link", null);
            if (EmptyUtil.isEmpty(dc)) {
                return dc;
            }
            //加载汇总参数配置
            Map<Long, SumPlanParamConfig> sumPlanParamConfigMap = initSumPlanConfigMap(dc.get(0));

            // Only staged rows get counters; a staged row whose report type has no config throws
            // KDBizException and the page load fails.
            List<SumPlanCounter> sumPlanCounterList = getSumPlanCounterList(dc, sumPlanParamConfigMap);
            if (EmptyUtil.isEmpty(sumPlanCounterList)) {
                return dc;
            }
            //设置计数器的这些计数
            addCountInfo(sumPlanCounterList);
            return dc;
        }

        /**
         * Writes the counts into the row objects that getData returns and builds the cache JSON,
         * one entry per staged row id, such as {"5": {"subplannum": ["20","30"], "subsumplannum":
         * ["40"], "unreportedplannum": 1}}.
         */
        private void addCountInfo(List<SumPlanCounter> sumPlanCounterList) {
            //计数

            initCount(sumPlanCounterList);

            JSONObject jsonObject = new JSONObject();
            for (SumPlanCounter sumPlanCounter : sumPlanCounterList) {
                DynamicObject sumPlanDy = sumPlanCounter.sumPlanDy;
                sumPlanDy.set("subplannum", sumPlanCounter.getDownLevelReportPlanCount());
                sumPlanDy.set("subsumplannum", sumPlanCounter.getDownLevelSumReportPlanCount());
                sumPlanDy.set("reportedplannum", sumPlanCounter.getReportedReportPlanCount());
                sumPlanDy.set("unreportedplannum", sumPlanCounter.getUnreportedReportPlanCount());
                //设置计数情况
                JSONObject js = new JSONObject();
                js.put("subplannum", sumPlanCounter.getDownLevelReportPlanIds());
                js.put("subsumplannum", sumPlanCounter.getDownLevelSumReportPlanIds());
                js.put("unreportedplannum", sumPlanCounter.getUnreportedReportPlanCount());
                jsonObject.put(sumPlanDy.getString("id"), js);
            }
            listView.getPageCache().put("number_link", JSONObject.toJSONString(jsonObject));

        }

        /**
         * Collects the subordinate orgs and periods of all counters and indexes the counters by
         * period and by their subordinate orgs. It then feeds every matching fpm_report plan
         * record and fpm_reportplansum record to count on each counter whose period matches and
         * whose subordinate orgs include the record's org. One pair of queries serves the whole
         * page rather than one per row.
         */
        private void initCount(List<SumPlanCounter> sumPlanCounterList) {
            Set<Long> allReportOrgIds = new HashSet<>(16);
            Set<Long> allSumReportOrgIds = new HashSet<>(16);
            Set<Long> allReportPeriodIds = new HashSet<>(16);
            Map<Long, BitMap<Long, SumPlanCounter>> sumPlanCountMap = new HashMap<>(sumPlanCounterList.size());
            for (SumPlanCounter sumPlanCounter : sumPlanCounterList) {
                Set<Long> allSubReportOrgIds = sumPlanCounter.getAllSubReportOrgIds();
                allReportOrgIds.addAll(sumPlanCounter.getDownLevelReportPlanOrgIds());
                allSumReportOrgIds.addAll(sumPlanCounter.getDownLevelReportSumPlanOrgIds());
                allReportPeriodIds.add(sumPlanCounter.getReportPeriodId());
                BitMap<Long, SumPlanCounter> sumPlanCounterBitMap = sumPlanCountMap.computeIfAbsent(sumPlanCounter.getReportPeriodId(), k -> new BitMap<>(64));
                // The BitMap for a period is filled through addValue with each counter's
                // subordinate org ids, and it is queried through findList with a single record
                // org.
                sumPlanCounterBitMap.addValue(allSubReportOrgIds, sumPlanCounter);
            }
            // Records from a period or org that no counter follows are ignored.
            Consumer<ReportInfo> reportInfoConsumer = reportInfo -> {
                BitMap<Long, SumPlanCounter> sumPlanCounterBitMap = sumPlanCountMap.get(reportInfo.getReportPeriodId());
                if (sumPlanCounterBitMap == null) {
                    return;
                }
                List<SumPlanCounter> counterBitMapList = sumPlanCounterBitMap.findList(Collections.singleton(reportInfo.getReportOrgId()));
                if(EmptyUtil.isEmpty(counterBitMapList)){
                    return;
                }
                counterBitMapList.forEach(sumPlanCounter -> sumPlanCounter.count(reportInfo));

            };
            // Plan records are queried only for non-sum orgs, and summary records only for sum
            // audit orgs.
            queryReportPlan(allReportOrgIds, allReportPeriodIds, reportInfoConsumer);

            querySumRecord(allSumReportOrgIds, allReportPeriodIds, reportInfoConsumer);

        }

        /**
         * Reads summary records of the given orgs and periods; each becomes a SUMPLAN ReportInfo
         * for the consumer.
         */
        private void querySumRecord(Set<Long> allSumReportOrgIds, Set<Long> allReportPeriodIds, Consumer<ReportInfo> reportInfoConsumer) {
            String reportOrgIdProp = String.join(".", "reportorg", "id");
            String reportPeriodIdProp = String.join(".", "reportperiod", "id");
            QFilter qFilter = new QFilter(reportOrgIdProp, "in", allSumReportOrgIds)
                    .and(reportPeriodIdProp, "in", allReportPeriodIds);

            String selectFields = String.join(",", reportOrgIdProp, reportPeriodIdProp, "id", "planstatus");
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_reportplansum", selectFields,
                    new QFilter[]{qFilter});
            if (EmptyUtil.isEmpty(query)) {
                return;
            }
            for (DynamicObject dy : query) {
                ReportInfo reportInfo = new ReportInfo();
                reportInfo.setReportId(dy.getLong("id"));
                reportInfo.setReportOrgId(dy.getLong(reportOrgIdProp));
                reportInfo.setReportPeriodId(dy.getLong(reportPeriodIdProp));
                reportInfo.setReportPlanType(ReportPlanType.SUMPLAN);
                reportInfo.setReportPlanStatus(dy.getString("planstatus"));
                reportInfoConsumer.accept(reportInfo);
            }

        }

        /**
         * Same pattern for fpm_report, limited to reportplantype REPORTPLAN.
         */
        private void queryReportPlan(Set<Long> allReportOrgIds, Set<Long> allReportPeriodIds, Consumer<ReportInfo> reportInfoConsumer) {
            String reportOrgIdProp = String.join(".", "reportorg", "id");
            String reportPeriodIdProp = String.join(".", "reportperiod", "id");
            QFilter qFilter = new QFilter(reportOrgIdProp, "in", allReportOrgIds)
                    .and(reportPeriodIdProp, "in", allReportPeriodIds)
                    .and(new QFilter("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber()));

            String selectFields = String.join(",", reportOrgIdProp, reportPeriodIdProp, "id", "planstatus");
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields,
                    new QFilter[]{qFilter});
            if (EmptyUtil.isEmpty(query)) {
                return;
            }
            for (DynamicObject dy : query) {
                ReportInfo reportInfo = new ReportInfo();
                reportInfo.setReportId(dy.getLong("id"));
                reportInfo.setReportOrgId(dy.getLong(reportOrgIdProp));
                reportInfo.setReportPeriodId(dy.getLong(reportPeriodIdProp));
                reportInfo.setReportPlanType(ReportPlanType.REPORTPLAN);
                reportInfo.setReportPlanStatus(dy.getString("planstatus"));
                reportInfoConsumer.accept(reportInfo);
            }
        }

        private List<SumPlanCounter> getSumPlanCounterList(DynamicObjectCollection dc, Map<Long, SumPlanParamConfig> sumPlanParamConfigMap) {
            List<SumPlanCounter> sumPlanCounterList = new ArrayList<>(dc.size());
            for (DynamicObject sumPlan : dc) {
                // Rows whose billstatus is not STAGE get no counter, so their count fields are not
                // set here and they have no number_link entry.
                if (!Objects.equals(BillStatus.STAGE.getNumber(), sumPlan.getString("billstatus"))) {
                    continue;
                }
                SumPlanCounter sumPlanCounter = new SumPlanCounter(sumPlan);

                SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigMap.get(sumPlanCounter.getReportTypeId());
                if (sumPlanParamConfig == null) {
                    IFpmFormView.logger.info("编报类型id：{}", sumPlanCounter.getReportTypeId());
                    throw new KDBizException("SumPlanParamConfig is null,reportTypeId:" + sumPlanCounter.getReportTypeId());
                }

                sumPlanCounter.addDownLevelReportOrgId(sumPlanParamConfig);
                sumPlanCounterList.add(sumPlanCounter);
            }
            return sumPlanCounterList;
        }

        /**
         * Keys the system's summary configs by each id from getReportPeriodTypeIdS, which
         * getSumPlanCounterList looks up with the row's reporttype.id; putIfAbsent keeps the first
         * config when two configs list the same id.
         */
        private Map<Long, SumPlanParamConfig> initSumPlanConfigMap(DynamicObject dy) {
            long systemId = dy.getLong(String.join(".", "bodysys", "id"));
            List<SumPlanParamConfig> sumPlanParamConfigList = new SumPlanRepository().loadSumConfigBySystem(systemId);
            Map<Long, SumPlanParamConfig> sumPlanParamConfigMap = new HashMap<>(sumPlanParamConfigList.size());
            for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
                List<Long> reportPeriodTypeIdS = sumPlanParamConfig.getReportPeriodTypeIdS();
                reportPeriodTypeIdS.forEach(reportTypeId -> {
                    SumPlanParamConfig config = sumPlanParamConfigMap.putIfAbsent(reportTypeId, sumPlanParamConfig);
                });
            }
            return sumPlanParamConfigMap;
        }
    }

    /**
     * Tracks one staged row: its subordinate orgs split by the sum-audit flag, the ids of
     * subordinate records found, and counts of reported and unreported ones.
     */
    static class SumPlanCounter {
        /**
         * The row object that addCountInfo writes the counts back into.
         */
        private DynamicObject sumPlanDy;
        private final Long sumRecordId;
        private final Long sumReportOrgId;
        private final Long reportPeriodId;
        private final Long reportTypeId;
        private final Set<Long> downLevelReportPlanOrgIds;
        private final Set<Long> downLevelReportSumPlanOrgIds;
        private final Set<String> downLevelReportPlanIds;
        private final Set<String> downLevelSumReportPlanIds;
        private int reportedReportPlanCount;
        private int unreportedReportPlanCount;

        public SumPlanCounter(DynamicObject sumPlanDy) {
            this.sumPlanDy = sumPlanDy;
            this.sumRecordId = sumPlanDy.getLong("id");
            this.sumReportOrgId = sumPlanDy.getLong(String.join(".", "reportorg", "id"));
            this.reportPeriodId = sumPlanDy.getLong(String.join(".", "reportperiod", "id"));
            this.reportTypeId = sumPlanDy.getLong(String.join(".", "reporttype", "id"));
            this.downLevelReportPlanOrgIds = new HashSet<>(16);
            this.downLevelReportSumPlanOrgIds = new HashSet<>(16);
            this.downLevelReportPlanIds = new HashSet<>(16);
            this.downLevelSumReportPlanIds = new HashSet<>(16);
        }

        public Long getSumRecordId() {
            return sumRecordId;
        }

        public Long getSumReportOrgId() {
            return sumReportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public Set<Long> getDownLevelReportPlanOrgIds() {
            return downLevelReportPlanOrgIds;
        }

        public Set<Long> getDownLevelReportSumPlanOrgIds() {
            return downLevelReportSumPlanOrgIds;
        }

        /**
         * Example: a counter for org 1 with plan orgs {2, 3} and sum org {4} receives plan 20 (org
         * 2), plan 30 (org 3) and summary 40 (org 4). If 20 and 40 pass isReportOrEffective,
         * subplannum is 2, subsumplannum is 1, reported is 2 and unreported is 3 − 2 = 1. Records
         * of the counter's own org and records without an id are ignored.
         */
        public void count(ReportInfo reportInfo) {
            if (Objects.equals(reportInfo.getReportOrgId(), this.sumReportOrgId)) {
                return;
            }
            Long reportId = reportInfo.getReportId();
            if (EmptyUtil.isEmpty(reportId)) {
                return;
            }
            if (reportInfo.reportPlanType == ReportPlanType.REPORTPLAN) {
                this.downLevelReportPlanIds.add(reportId.toString());
            }else {
                this.downLevelSumReportPlanIds.add(reportId.toString());
            }
            if (ReportPlanStatusEnum.isReportOrEffective(reportInfo.getReportPlanStatus())) {
                this.reportedReportPlanCount++;
            }
            // Recomputed after every record from the id sets, so it equals all found ids minus the
            // reported count.
            this.unreportedReportPlanCount = this.downLevelReportPlanIds.size() + this.downLevelSumReportPlanIds.size() - this.reportedReportPlanCount;
        }
        public int getDownLevelReportPlanCount() {
            return this.downLevelReportPlanIds.size();
        }
        public int getDownLevelSumReportPlanCount() {
            return this.downLevelSumReportPlanIds.size();
        }
        public int getReportedReportPlanCount() {
            return reportedReportPlanCount;
        }

        public int getUnreportedReportPlanCount() {
            return unreportedReportPlanCount;
        }

        public Set<String> getDownLevelReportPlanIds() {
            return downLevelReportPlanIds;
        }

        public Set<String> getDownLevelSumReportPlanIds() {
            return downLevelSumReportPlanIds;
        }

        /**
         * Returns a new union set on each call; changing it does not affect the counter.
         */
        public Set<Long> getAllSubReportOrgIds() {
            Set<Long> reportOrgIds = new HashSet<>(this.downLevelReportPlanOrgIds);
            reportOrgIds.addAll(this.downLevelReportSumPlanOrgIds);
            return reportOrgIds;
        }

        /**
         * Only config entries for this counter's own report org are used. Each of their
         * descendants goes to the summary org set when it is a sum audit node, and to the plan org
         * set otherwise.
         */
        public void addDownLevelReportOrgId(SumPlanParamConfig sumPlanParamConfig) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                Long orgMemberId = sumPlanParamConfigInfo.getOrgMemberId();
                if (!Objects.equals(this.sumReportOrgId, orgMemberId)) {
                    continue;
                }
                List<SumPlanParamConfigInfo> allChildren = sumPlanParamConfigInfo.getAllChildren();
                if (EmptyUtil.isEmpty(allChildren)) {
                    continue;
                }
                for (SumPlanParamConfigInfo child : allChildren) {
                    if (child.isSumAuditNode()) {
                        this.downLevelReportSumPlanOrgIds.add(child.getOrgMemberId());
                    } else {
                        this.downLevelReportPlanOrgIds.add(child.getOrgMemberId());
                    }
                }

            }

        }
    }

    /**
     * One queried plan or summary record as passed to SumPlanCounter.count; reportPlanType decides
     * which id set it joins.
     */
    static class ReportInfo {
        private Long reportId;
        private Long reportOrgId;
        private Long reportPeriodId;
        private ReportPlanType reportPlanType;
        private String reportPlanStatus;

        public Long getReportId() {
            return reportId;
        }

        public void setReportId(Long reportId) {
            this.reportId = reportId;
        }

        public Long getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Long reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        public ReportPlanType getReportPlanType() {
            return reportPlanType;
        }

        public void setReportPlanType(ReportPlanType reportPlanType) {
            this.reportPlanType = reportPlanType;
        }

        public String getReportPlanStatus() {
            return reportPlanStatus;
        }

        public void setReportPlanStatus(String reportPlanStatus) {
            this.reportPlanStatus = reportPlanStatus;
        }
    }

    /**
     * 数据校验返回结果判定是否允许提交资金计划汇总表
     */
    private boolean dataVerify(ClosedCallBackEvent event) {
        // Decides, after the rule-check dialog closes, whether submission continues. An empty
        // return, an empty result list or any batch-commit entry returns true and submits nothing
        // more. Otherwise, when no entry has check effect DISABLE, submitsumplan is invoked again
        // with skipRuleVerify "true" so beforeDoOperation skips the checks; when one does, nothing
        // is submitted. Both of these paths return false.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return true;
        }
        String dataVerifyResult = returnData.get("dataVerifyResult").toString();
        // dataVerifyResult holds a JSON array, parsed here into ReportVerifyRuleNotifyDTO objects.
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if (EmptyUtil.isEmpty(notifyDTOList)) {
            return true;
        }
        //批量提交
        boolean isBatchCommit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getBatchCommit);
        if (isBatchCommit) {
            return true;
        }
        boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
        //不包含不允许提交的校验规则
        if (!anyMatch) {
            OperateOption operateOption = OperateOption.create();
            //跳过规则校验
            operateOption.setVariableValue("skipRuleVerify", "true");
            this.getView().invokeOperation("submitsumplan", operateOption);
        }
        return false;
    }
}
