/*
 * Binds a summary-plan record to a spreadsheet. On bind it fills a card list with the record's
 * original reports and its attached analysis templates, loads the default report through the
 * sum-plan controller, then styles and locks the sheet and hides rows and columns that the filter
 * fields exclude. Clicking a report card reloads a report through switchParamLoadChangeReport.
 * Clicking a template card goes through switchParamLoadChange, setDefFilter and search to the
 * analysis controller. Each controller is built with this plugin as its view, and loadCallback is
 * the only setter of the flag the bind path checks after each load. State shared between events
 * lives in page-cache keys such as OLD_REPORT_ID, OLD_REPORT_TEMPLATE_ID, INIT_REPORT_FIRST,
 * filter, HIDECOLS and HIDEROWS.
 */
package kd.tmc.fpm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.utils.report.ReportPlanSumShowUtil;
import kd.tmc.fpm.utils.report.SheetUtils;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.Date;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import java.util.function.Function;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;
import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import java.util.Collection;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.function.Predicate;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.formplugin.helper.ReportRuleCheckHelper;
import java.util.LinkedList;
import kd.bos.form.StyleCss;
import kd.bos.report.ReportShowParameter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import java.util.Queue;
import java.util.function.Supplier;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Spread-sheet plugin for the summary-plan page, serving as sum-plan, verify and analysis-report
 * view in one.
 *
 * Form plugin for the sum plan record. It drives the spreadsheet, the filter panel and the linked
 * searches for the view interfaces it implements.
 *
 * Spread plugin for the summary plan report. It styles amount cells, sets up filter controls, and
 * hides rows and columns that the filter selections exclude.
 */
public class ReportPlanSumPlugin extends AbstractSpreadPlugin implements ISumPlanManageView, IReportVerifyView, IAnalysisReportManageView {
    private static final Log logger = LogFactory.getLog(ReportPlanSumPlugin.class);
    /**
     * Created on first use by getOrCreateReportController, with this plugin as its view. Load,
     * save, release, countSumPlan and updateReportData all go through this one instance. Its
     * cached report manager supplies the template for the filters, the F7 scopes and needSave.
     */
    private ISumPlanManageController sumPlanManageController;
    /**
     * Page-cache key holding Y or N. initCardEntryEntityAndGetDefaultReport writes Y, so the first
     * report-card click only rebuilds the context menu; that click and every template reload set
     * it to N.
     */
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";
    /**
     * Page-cache key of the report id last loaded. getReportId rewrites it whenever the selected
     * card differs, and template loads clear it so that the next report card counts as new.
     */
    private static final String OLD_REPORT_ID = "OLD_REPORT_ID";
    /**
     * Page-cache key of the analysis template id last loaded. getReportTemplateId rewrites it and
     * report loads clear it, so a switch back to a template card is not skipped as a repeat.
     */
    private static final String OLD_REPORT_TEMPLATE_ID = "OLD_REPORT_TEMPLATE_ID";

    /**
     * Opens the upstream-link, offset-record and records views for the operations handled in
     * afterDoOperation; each view is given the current bill id.
     */
    private ReportPlanSumShowUtil reportPlanSumShowUtil = new ReportPlanSumShowUtil();
    /**
     * 监管报告模板repository
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();

    /**
     * Created lazily by getOrCreateReportManageController; it loads attached analysis templates
     * and their data when a template card is current.
     */
    private IAnalysisReportManageController analysisReportManageController;

    //报表校验控制层
    private IReportVerifyController verifyController;

    /**
     * 抵消记录
     */
    private static final String OFFSETRECORD = "offsetrecord";

    /**
     * Operation key that opens the business offset and drill-through records, after which the
     * context menu is rebuilt.
     */
    private static final String RECORDS = "records";

    /**
     * Serves as both key and marker value. beforeDoOperation stores it for the refresh operation,
     * and selectReport reads and removes it, so only the next load uses SumPlanLoadType.REFRESH
     * instead of LOAD.
     */
    private static final String FROM_REFRESH = "FROM_REFRESH";

    /**
     * Written only by loadCallback. afterBindData and selectReport stop right after a load when it
     * is false, which skips the card, org and visibility steps after a failed load.
     */
    private boolean loadSumReportSuccess = false;

    /**
     * Cell source over the page cache for this page id, built on first use by getCellDS. The
     * link-search checks read the data-block bounds and the cells from it.
     */
    private CellDataSource cellDS;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key here is handled in click(): two refresh controls, the filter toggle, and four
        // count labels that open linked bill lists.
        this.addClickListeners("refreshreport", "refreshimg", "openfilter", "noreportplanbillcnt",
                "noreportllsumbillcnt", "reportplanbillcnt", "reportllsumbillcnt");

        this.addItemClickListeners("bar_submit");

        // The setup below reads page-cache state written during earlier events. initPageDimF7 uses
        // the mappings cached by refreshPageDim and initAnalysisTpl, and filterControlInit needs
        // the sum-plan controller's cached manager when no template card is current.
        this.addCardEntryListener();
        this.initPageDimF7();
        this.filterControlInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Follow-up actions run only for a successful result; the sheet lock after the switch is
        // applied in every case.
        if (operationResult != null && operationResult.isSuccess()) {
            Object id = this.getModel().getDataEntity().getPkValue();
            Object[] pkId = new Object[]{id};
            switch (operateKey) {
                // After a save, reload as REFRESH with sameReportIdNeedRefresh true, so the
                // current report is read again even though its id did not change.
                case "savesumplan":
                    //保存后重新加载
                    this.switchParamLoadChangeReport(SumPlanLoadType.REFRESH, true);
                    break;
                case "upsearch":        //查看上联信息
                    reportPlanSumShowUtil.showReport(this.getView(), pkId);
                    break;
                case "interioroffset":  //内部抵消
                    // An unsaved bill has no pk, and 0 is passed in that case.
                    Long sumId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue())
                            .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    this.getOrCreateReportController().interiorOffset(sumId);
                    break;
                case OFFSETRECORD:      //抵消记录
                    reportPlanSumShowUtil.showRecord(this.getView(), pkId);
                    break;
                case RECORDS:      //业务抵消与穿透
                    reportPlanSumShowUtil.showRecords(this.getView(), pkId);
                    // After the records view opens, the context menu is rebuilt from the first
                    // original report's current template and plan status.
                    this.refreshSpreadJsButton();
                    break;
                case "unaudit":
                case "audit":
                case "unsubmit":
                    this.refreshSpreadJsButton();
                    break;
                case "submitsumplan":
                    this.submitSumPlan();
                    break;
                case "exportexcel":
                    this.exportExcel();
                    break;
                case "dataverify":
                    this.handleDataVerifyNotify(afterDoOperationEventArgs);
                    break;
                case "showemptyrow":
                    // Shows or hides rows whose data cells are all empty. getEmptyValRows picks
                    // the list cached at render time for template cards, or the cell source's list
                    // for report cards.
                    controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getEmptyValRows());
                    break;
                case "hideemptyrow":
                    controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getEmptyValRows());
                    break;
                default:
            }
        }
        String status = (String) this.getModel().getValue("billstatus");
        // The sheet stays editable only while billstatus equals the STAGE number. Any other status
        // locks it, whether or not the operation succeeded.
        SheetUtils.lockSheet(getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    /**
     * Writes the remark and, when needSave agrees, the report data, but only for a bill in STAGE
     * status. Both writes share one TX.required handle. The success notification is shown after
     * the handle closes, even when only the remark was written, and it is not reached if either
     * write throws.
     */
    private void saveIfNeed() {
        String status = (String) this.getModel().getValue("billstatus");
        if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            saveRemark();
            if (needSave()) {
                getOrCreateReportController().save();
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "ReportPlanSumPlugin_30", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Updates only the remark column of t_fpm_reportplansum for this bill's id, through a direct
     * SQL statement. addRemarkUpdateParams fills the parameter list in placeholder order.
     */
    private void saveRemark() {
        String remark = StringHelper.getStringValue(getModel().getValue("remark"));
        // The cast expects a saved bill with a Long primary key.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        new DataSaveServiceImpl().updateAndCheckResult(() -> "update t_fpm_reportplansum set fremark=? where fid=?",
                Collections.singletonList(pkValue),
                (pk, params) -> addRemarkUpdateParams(remark, (Long) pk, (List) params));
    }

    /**
     * Fills the remark update's parameters in placeholder order: the remark, then the bill id.
     */
    private static void addRemarkUpdateParams(String remark, Long pk, List params) {
        params.add(remark);
        params.add(pk);
    }

    /**
     * 判断是否需要保存
     */
    private boolean needSave() {
        // 当前已经加载的管报管理器
        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        // 页面引用的监管报告ID
        Long reportId = Long.valueOf(getModel().getDataEntity(true).getString("originalreportids").split(",")[0]);
        //若不相同则不需保存
        if (!Objects.equals(managerFromCache.getReportId(), reportId)) {
            // Only the report that the first original id points to is saved. With
            // originalreportids 101,102 the manager must hold report 101; otherwise the loaded
            // data belongs to another card and nothing is saved.
            return false;
        }
        // 报表模板
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
        // 页面所引用的模板类型
        DynamicObject reportTypeDy = (DynamicObject) getModel().getValue("reporttype");
        // The report type comes from the bill header, and it must match one of the template's
        // report types for a save to happen.
        Object reportTypeId = reportTypeDy.getPkValue();
        // 在模板中找到对应模板类型
        Optional<TemplateReportType> first = reportTemplate.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), reportTypeId)).findFirst();
        if (!first.isPresent()) {
            return false;
        }
        TemplateReportType templateReportType = first.get();
        List<AuxiliaryField> auxiliaryFieldList = templateReportType.getAuxiliaryFieldList();
        // needSave returns false only when the matched report type has no exec-deviation auxiliary
        // field and the template has no remark fields; if either one is present the result is
        // true.
        Optional<AuxiliaryField> any = auxiliaryFieldList.stream()
                .filter(field -> field.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS).findAny();
        //不需要执行偏差分析，也不用填写原因，因此不需要更新
        if (!any.isPresent() && !EmptyUtil.isNoEmpty((Object) reportTemplate.getRemarkFieldList())) {
            return false;
        }
        return true;
    }

    /**
     * 联动 模板业务 与 SpreadJS按钮
     */
    private void refreshSpreadJsButton() {
        // A null originalreportids leaves the menu unchanged. Otherwise the first id's report is
        // read with its template backup, name, id and plan status, and initSpreadJSComponent
        // rebuilds the menu from them.
        Optional<Long> reportId = Arrays.stream(Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"))
                .map(ids -> ids.split(",")).orElse(new String[0])).map(Long::valueOf).findFirst();
        if (reportId.isPresent()) {
            String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
            DynamicObject report = TmcDataServiceHelper.loadSingle(reportId.get(), "fpm_report", selectFields);
            initSpreadJSComponent(report);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Cards and the default report's menu are set up first. selectReport then loads the data,
        // and every later step depends on that load having succeeded.
        this.initSumPlanParamInfo();
        boolean innerstatus = this.getModel().getDataEntity().getBoolean("offsetornot");
        // offsetornot true maps to innerstatus 2, and false maps to 1.
        String innerStatusStr = innerstatus ? "2" : "1";
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "innerstatus", innerStatusStr);
        this.selectReport();
        if (!loadSumReportSuccess) {
            return;
        }
        //初始化分析报告卡片
        this.initAnalysisReportCard();
        //初始化机构
        String sign = this.getCache().get("org_field_name");
        if (EmptyUtil.isNoEmpty(sign)) {
            DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
            this.getView().getModel().setValue(sign, reportOrg.getLong("id"));
        }
        // Clears the inner-status flag, so the next refresh click only reapplies the filters
        // unless innerstatus changes again.
        this.getView().getPageCache().put("innerStatusChange", "false");
        String status = (String) this.getModel().getValue("billstatus");
        SheetUtils.lockSheet(getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
    }

    /**
     * 初始化报告
     */
    private void selectReport() {
        // A new bill without a pk loads with id 0.
        Long sumPlanId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue())
                .map(o -> Long.valueOf(o.toString())).orElse(0L);
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        if (Objects.equals(FROM_REFRESH, this.getCache().get(FROM_REFRESH))) {
            sumPlanLoadType = SumPlanLoadType.REFRESH;
            this.getCache().remove(FROM_REFRESH);
        }
        this.getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
        if (!loadSumReportSuccess) {
            return;
        }
        // Approval-column visibility must be settled before rowAndColVisible, because the metric
        // filter reads showlimit to decide which amount columns to hide.
        this.showOrNotApprovalAmtColBySummaryConfig();
        //行列显示控制
        this.rowAndColVisible(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        IReportVerifyController verifyController = this.getReportVerifyController();
        switch (key) {
            // Submit rules run in order and stop at the first one that cancels the operation; an
            // empty rule list lets the submit go ahead.
            case "submitsumplan":
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.TRUE);
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        verifyController.ruleCheck(checkDTO, args);
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                break;
            case "dataverify":
                // Data verify never runs as an operation. It is cancelled up front and only drives
                // the rule checks, and every check runs even after an earlier one reports a
                // problem.
                args.setCancel(true);
                List<ReportRuleCheckDTO> dataVerifyRuleFilter = this.initRuleCheckDTO(verifyController, Boolean.FALSE);
                if (CollectionUtils.isEmpty(dataVerifyRuleFilter)) {
                    break;
                }
                // A STAGE bill triggers savesumplan before the checks run.
                if (this.checkRequire()) {
                    this.getView().invokeOperation("savesumplan");
                }
                for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                    verifyController.ruleCheck(checkDTO, args);
                }
                break;
            case "refresh":
                // Marks the next load so that selectReport uses REFRESH instead of LOAD.
                this.getCache().put(FROM_REFRESH, FROM_REFRESH);
                break;
            case "unsubmit":
            case "unaudit":
                // Two-pass pattern. The first pass finds no marker, stores it, cancels, and
                // re-invokes the same operation followed by refresh. The re-invoked pass finds the
                // marker and lets the operation run. The marker is removed on both passes.
                if (!Objects.equals(getPageCache().get(key), key)) {
                    getPageCache().put(key, key);
                    args.setCancel(true);
                    this.getView().invokeOperation(key);
                    this.getView().invokeOperation("refresh");
                }
                getPageCache().remove(key);
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check on close. Sheet data is written by saveIfNeed during
        // non-switch reloads and during submit instead.
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "refreshreport":
            case "refreshimg":
                this.refreshReport();
                break;
            case "openfilter":
                this.openFilter();
                break;
            // The four count labels read comma-separated id fields filled by refreshCnt. Plan bill
            // ids open the report-process list, and lower-level summary ids open the summary-plan
            // list.
            case "noreportplanbillcnt":
                this.openReportPlanCardLink("noreportplanbillids");
                break;
            case "noreportllsumbillcnt":
                this.openReportPlanSumCardLink("noreportllsumbillids");
                break;
            case "reportplanbillcnt":
                this.openReportPlanCardLink("reportplanbillids");
                break;
            case "reportllsumbillcnt":
                this.openReportPlanSumCardLink("reportllsumbillids");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read; the offsetornot branch casts it to Boolean.
        Object newValue = changeData[0].getNewValue();
        switch (changeKey) {
            case "custompagemember1":
            case "custompagemember2":
            case "custompagemember3":
            case "innerstatus":
                // A page-dimension or inner-status change reloads the report only when the current
                // card is not an analysis template.
                this.switchReportIfTemplateIdEmpty();
                if ((changeKey.equals("innerstatus"))) {
                    Object oldValue = changeData[0].getOldValue();
                    if (!Objects.equals(newValue, oldValue)) {
                        // Recorded so that refreshReport knows a full reload is needed rather than
                        // just reapplying the filters.
                        getView().getPageCache().put("innerStatusChange", "true");
                    }
                }
                break;
            case "detailperiod":
            case "amountunit":
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
                // These fields change without a reload, but they still fall through to the
                // data-changed reset below.
                break;
            case "offsetornot":
                // Copies offsetornot to every card row as 1 or 0 and returns early, so this change
                // keeps the data-changed mark.
                int count = this.getModel().getEntryRowCount("card_entryentity");
                for (int i = 0; i < count; i++) {
                    this.getModel().setValue("cardreportinnerstatus", ((Boolean) newValue) ? "1" : "0", i);
                }
                return;
            case "showlimit":
                // Caches the showlimit choice as text. showOrNotApprovalAmtColBySummaryConfig and
                // refreshReport read it, so the choice survives reloads.
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
                return;
            default:
                return;
        }
        // Reached only by the two groups that break, so page-dimension and display-field edits are
        // not treated as bill changes.
        this.getModel().setDataChanged(false);
    }

    /**
     * For each page value, the first mapped control whose template member scope holds the member
     * is shown, captioned with the dimension name and set to that member. For example, member 5001
     * in the scope of the second page dimension fills custompagemember2. A value that no scope
     * holds leaves all three controls hidden for it.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = this.getPropToTemplateDimMap(reportTemplate);
        this.getView().setVisible(Boolean.FALSE, new String[]{"custompagemember1",  //初始化页面维度标签都隐藏
                "custompagemember2", "custompagemember3"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long dimensionId = reportCalcVal.getDimensionId();
            // The page value is read as a member id through its string form, so it must be
            // numeric.
            Long memberId = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrySet = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrySet) {
                String sign = entry.getKey();
                TemplateDim templateDim = entry.getValue();
                List<Long> memberScope = templateDim.getMemberScope();
                if (!memberScope.contains(memberId)) {
                    continue;
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{sign});
                BasedataEdit control = (BasedataEdit) this.getControl(sign);
                control.setCaption(new LocaleString(templateDim.getDimensionName()));
                // Only the control whose dimension type is ORG and whose dimension id equals the
                // value's dimension is remembered for afterBindData.
                if (templateDim.getDimType() == DimensionType.ORG &&
                        Objects.equals(dimensionId, templateDim.getDimensionId())) {
                    this.getCache().put("org_field_name", sign);
                }
                //变更时赋值不触发属性变更事件
                if (isChange) {
                    // Either way, the data-changed mark is cleared right after the write.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), sign, memberId);
                } else {
                    this.getView().getModel().setValue(sign, memberId);
                }
                this.getModel().setDataChanged(false);
                break;
            }
        }
        // The mapping and the system id are cached for initPageDimF7, which attaches member-scope
        // F7 filters at the next listener registration.
        this.getView().getPageCache().put("page_dim_mapping_cache",
                FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache",
                reportTemplate.getSystemId().toString());
    }

    /**
     * Builds the header used for exports from the current page: the inner status parsed as an int
     * when present, showlimit only when asked, and the selected page members in field order.
     */
    public SumPlanHeader getReferIndex(boolean needApprovedAmt) {
        //上联指标
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        String innerStatus = (String) this.getModel().getValue("innerstatus");
        if (EmptyUtil.isNoEmpty(innerStatus)) {
            sumPlanHeader.setDataStatus(Integer.parseInt(innerStatus));
        }
        //需要批复额度时设置是否显示批复额度
        if (needApprovedAmt) {
            // The cast expects showlimit to hold a Boolean.
            sumPlanHeader.setShowApprovedAmt((Boolean) this.getModel().getValue("showlimit"));
        }
        List<Long> pageDimMemberIds = getPageDimMemberIds();
        sumPlanHeader.setPageDimMemberIds(pageDimMemberIds);
        return sumPlanHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * A null or empty template shows an error and leaves the filter fields unchanged.
     */
    public void initAnalysisTpl(ReportTemplate reportTemplate) {
        //初始化分析模板
        if (EmptyUtil.isEmpty(reportTemplate)) {
            String msg = ResManager.loadKDString("当前模板没有数据，无法进行加载预览。",
                    "ReportPlanSumPlugin_15", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(msg));
            return;
        }
        //筛选器行列面板盒子样式
        this.initFilterVisibleFalse();
        // All page and filter fields are hidden first. The filter panel then opens with the label
        // set to its collapse text, and openFilter toggles from that cached text.
        this.getView().setVisible(true, "flexpanelap8");
        //过滤展开收起标签
        Label label = (Label) this.getView().getControl("openfilter");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5",
                "tmc-fpm-formplugin", new Object[]{});
        label.setText(close);
        this.getView().getPageCache().put("open_filter", close);
        //设置筛选器
        Long systemId = reportTemplate.getSystemId();
        // Filter dimensions that are not vi dimensions, ordered by level, take the keys below in
        // order. The first goes to filter_row_01 whether it sits on rows or columns. The list
        // holds seven keys, so seven is the most this loop can place.
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isFilterDim)
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        Map<String, TemplateDim> mapperInfo = new HashMap<>(16);
        List<String> list = Arrays.asList("filter_row_01", "filter_row_02", "filter_col_01",
                "filter_col_02", "filter_col_03", "filter_01", "filter_02");
        Integer index = 0;
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = list.get(index);
            mapperInfo.put(controlKey, templateDim);
            this.getView().setVisible(Boolean.TRUE, new String[]{controlKey});
            BasedataEdit filterDim = (BasedataEdit) this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            // Each filter F7 is limited to the template's system and the dimension type, without
            // the member scope.
            filterDim.addBeforeF7SelectListener(this.getFilterBeforeF7SelectListener(systemId, templateDim));
            index++;
        }
        // The key-to-dimension map is cached under filter. setDefFilter fills defaults from it,
        // and initPageDimF7 re-attaches scoped listeners from it.
        this.getPageCache().put("filter", FpmSerializeUtil.serialize(mapperInfo));
    }

    /**
     * Opens the fixed-amount evaluation form in a new tab for the selected cells. reportIds holds
     * the joined data-id groups from getReportIdStrSet, and cells holds the cell positions. The
     * caption is the localized label followed by org and period in brackets.
     */
    public void approvedAmount(Set<String> reportIds, String cells) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_fixamtevaluate");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        StringBuilder sb = new StringBuilder();
        //核定下级
        sb.append(ResManager.loadKDString("核定下级", "ReportPlanSumPlugin_40", "tmc-fpm-formplugin", new Object[0]))
                .append('(').append(((DynamicObject) getModel().getValue("reportorg")).getString("name"))
                .append('-').append(((DynamicObject) getModel().getValue("reportperiod")).getString("name")).append(')');
        showParameter.setCaption(sb.toString());
        EvaluateAmtParam evaluateAmtParam = new EvaluateAmtParam();
        evaluateAmtParam.setEvaluateCell(cells);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("card_entryentity");
        // The current card row supplies the report name and id, so a report card must be selected.
        DynamicObject cardEntry = entryEntity.get(entryCurrentRowIndex);
        evaluateAmtParam.setEvaluateReport(cardEntry.getString("cardreportname"));
        evaluateAmtParam.setEvaluateReportId(cardEntry.getLong("cardreportid"));
        DynamicObject dataEntity = getModel().getDataEntity();
        // getValue returns the pk for base-data fields and the raw value otherwise, so billno
        // comes back as text and exratetable as an id.
        evaluateAmtParam.setNumber(getValue(String.class, "billno"));
        // Amounts are passed in unit ONE regardless of the amountunit field.
        evaluateAmtParam.setAmtUnit(AmountUnitEnum.ONE.getValue());
        evaluateAmtParam.setRateDate(getValue(Date.class, "exchangeratedate"));
        evaluateAmtParam.setRateTableId(getValue(Long.class, "exratetable"));
        evaluateAmtParam.setReportDataIdList(new ArrayList<>(reportIds));
        evaluateAmtParam.setReportPeriodId(getValue(Long.class, "reportperiod"));
        evaluateAmtParam.setSumRecordId((Long) dataEntity.getPkValue());
        evaluateAmtParam.setReportTypeId((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        evaluateAmtParam.setSumType(dataEntity.getString("summarytype"));
        evaluateAmtParam.setSumReportOrgId((Long) dataEntity.getDynamicObject("reportorg").getPkValue());
        evaluateAmtParam.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());
        showParameter.setCustomParam(EvaluateAmtParam.class.getName(), SerializationUtils.toJsonString(evaluateAmtParam));
        // This flag makes later refresh clicks on a report card reload the report instead of only
        // reapplying the filters.
        getPageCache().put("possible:approved:amount:flag", Boolean.TRUE.toString());
        getView().showForm(showParameter);
    }

    /**
     * Copies the controller's counts into header fields. The id fields are comma-separated lists
     * that the count labels open later.
     */
    public void refreshCnt(SumPlanRecordCount recordCount) {
        getModel().setValue("reportnum", recordCount.getNoSumPlanOrgCnt());
        getModel().setValue("plannum", recordCount.getNoReportPlanBillCnt());
        getModel().setValue("nextnum", recordCount.getNoReportLLSumBillCnt());
        getModel().setValue("sbplannum", recordCount.getReportPlanBillCnt());
        getModel().setValue("sbnextnum", recordCount.getReportLLSumBillCnt());
        getModel().setValue("subplannum", recordCount.getSubPlanNum());
        getModel().setValue("subsumplannum", recordCount.getSubSumPlanNum());
        getModel().setValue("reportedplannum", recordCount.getReportedPlanNum());
        getModel().setValue("unreportedplannum", recordCount.getUnReportedPlanNum());
        getModel().setValue("noreportplanbillids", recordCount.getNoReportPlanBillIds());
        getModel().setValue("noreportllsumbillids", recordCount.getNoReportLLSumBillIds());
        getModel().setValue("reportplanbillids", recordCount.getReportPlanBillIds());
        getModel().setValue("reportllsumbillids", recordCount.getReportLLSumBillIds());
    }

    /**
     * Renders a loaded book. It caches the column marks, styles the amount cells, runs the
     * initialization chain with the previous extents, then caches the new extents and the empty
     * rows.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前报表无数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        // Must run before dealCellStyle, which reads the marks back from the page cache rather
        // than from the book.
        markFlagOfCol(book);
        // Previous extents default to 0 on the first render; they go to the initialization chain
        // together with the new book.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxcol_cache", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        dealCellStyle(book.getSheet().getCellList());
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(
                getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();

        SpreadCommandInvoker invoker = getSpreadCommandInvoker();

        // The largest row and column indices of the new book become the extents that the next
        // render and cellValueUpdate start from.
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache",
                book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache",
                book.getSheet().getCols().stream().max(Integer::compareTo).get());
        // A row counts as empty when none of its DATADIMS cells holds a value; rows with no data
        // cells are not in the list. getEmptyValRows uses this list for template cards.
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(
                o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(cell -> cell.getRow()));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> {
            return !o.getValue().stream().anyMatch(cell -> EmptyUtil.isNoEmpty((Object) cell.getValue()));
        }).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        //锁定sheet不可编辑，Excel模板预览不可编辑
        String templateId = (String) getModel().getValue("cardreporttemplateid");
        // For an analysis template card the lock is appended to the same chain, and execCommand is
        // called again on that chain.
        if (StringUtils.isNotEmpty(templateId)) {
            spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
            spreadCommand.execCommand();
        }
    }

    /**
     * Renders an analysis book like refreshBook but without column marks or amount styling. The
     * lock is always appended before the single execCommand, so template results stay read-only.
     */
    public void refreshAnalysisBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前报表无数据，无法进行加载预览。", "ReportPlanSumPlugin_0",
                    "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxrow_cache", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(),
                "currenttable_maxcol_cache", Integer.class)).orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(
                getSpreadCommandInvoker(), book);
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(
                o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> {
            return o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty((Object) cell.getValue()));
        }).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(getView(), "emptyRows", rows);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache",
                book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache",
                book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * Pushes changed cells back to the sheet through one update chain built from the given cells.
     */
    public void updateCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(
                getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Unboxing requires the extents cached by refreshBook or refreshAnalysisBook.
        int maxRow = FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxrow_cache",
                Integer.class);
        int maxCol = FpmPageCacheHelper.getCacheData(getView(), "currenttable_maxcol_cache",
                Integer.class);
        CellDataSource cellDS = getCellDS();
        events.removeIf(event -> !cellDS.checkBounds(event.getCell().getRow(), event.getCell().getCol()));
        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            Cell originCell = cellDS.getCell(event.getCell().getRow(), event.getCell().getCol());
            if (EmptyUtil.isEmpty(originCell)) {
                // An edit at row 40 with a cached max row of 30 raises the cached max row to 40
                // for the next render.
                maxRow = Math.max(event.getCell().getRow(), maxRow);
                maxCol = Math.max(event.getCell().getCol(), maxCol);
                continue;
            }
            CellTypeEnum cellType = originCell.getCellType();
            if (cellType == CellTypeEnum.F7WIDGET
                    || CellTypeEnum.DOWNBOXWIDGET == cellType
                    || CellTypeEnum.MUTITYPEWIDGET == cellType
                    || originCell.isSummary()) {
                continue;
            }
            try {
                CellUpdateResult updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event,
                        originCell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // A failure in any single update aborts the whole batch as a business exception
                // carrying that message, and no cells are passed on.
                throw new KDBizException(e.getMessage());
            }
        }
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(
                o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        showErrMessage(failureMsgs);
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(
                CellUpdateResult::getCell).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateCells)) {
            // Every non-null result reaches the controller, including results that also carried an
            // error message.
            getOrCreateReportController().updateReportData(updateCells);
        }
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        getOrCreateReportController().release();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("dataverify".equals(key)) {
            Map<String, Object> returnData = (Map) event.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // The result arrives as JSON array text under dataVerifyResult.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult,
                    ReportVerifyRuleNotifyDTO.class);
            if (CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            boolean commit = notifyDTOList.stream().anyMatch(
                    ReportVerifyRuleNotifyDTO::getFromCommit);
            if (!commit) {
                return;
            }
            boolean anyMatch = notifyDTOList.stream().anyMatch(
                    item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
            if (!anyMatch) {
                Integer plannum = (Integer) getModel().getValue("plannum");
                Integer nextnum = (Integer) getModel().getValue("nextnum");
                String billno = (String) getModel().getValue("billno");
                // Same rule as submitSumPlan. With allowsubmit on and, say, 2 unreported plans
                // plus 1 lower summary, the user is asked to confirm with 3 bills outstanding;
                // otherwise submit and refresh run at once.
                if (isAllowSubmit() && plannum.intValue() + nextnum.intValue() > 0) {
                    String notifyMessage = String.format(
                            ResManager.loadKDString("汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？",
                                    "ReportPlanSumPlugin_2", "tmc-fpm-formplugin", new Object[0]), billno,
                            plannum.intValue() + nextnum.intValue());
                    getView().showConfirm("", notifyMessage,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                    return;
                } else {
                    getView().invokeOperation("submit");
                    getView().invokeOperation("refresh");
                    return;
                }
            }
        } else if ("closeInOutCollectPanel".equals(key)) {
            // The in/out collect form closed, so its side panel is hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        }
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);
        List<Integer> rows = (List<Integer>) event.getParams();
        String rowsStr = rows.stream().map(o -> String.format("%s", o + 1)).collect(Collectors.joining(","));
        //保存event到缓存
        getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        getView().showConfirm("", String.format(ResManager.loadKDString("表头行不能删除，确定删除%s行吗？",
                "ReportPlanPlugin_7", "tmc-fpm-formplugin", new Object[0]), rowsStr),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Yes to the submit prompt runs submit and then refresh; any other answer does nothing.
        if (Objects.equals(callBackId, "submit")) {
            if (MessageBoxResult.Yes.equals(result)) {
                getView().invokeOperation("submit");
                getView().invokeOperation("refresh");
            }
        } else if (Objects.equals(callBackId, "load_sumreport_fail_callback")) {
            // After a failed load the page closes, whichever button was pressed.
            getView().close();
        }
    }


    /**
     * Several messages appear together in one message box, one per line. A single message becomes
     * an error notification, and null or empty shows nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (CollectionUtils.isEmpty(errMessageList)) {
            return;
        }
        if (errMessageList.size() > 1) {
            getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1",
                    "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""),
                    MessageTypes.Default);
        } else if (errMessageList.size() == 1) {
            getView().showErrorNotification(errMessageList.get(0));
        }
    }

    /**
     * Null is ignored; handleDataVerifyNotify sends operation messages here.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            getView().showSuccessNotification(successMessage);
        }
    }

    public void showWarnMessage(String warnMessage) {
        if (null != warnMessage) {
            getView().showTipNotification(warnMessage);
        }
    }

	/**
	 * 根据报表id切换并加载报表
	 */
	public void switchParamLoadChangeReport(SumPlanLoadType sumPlanLoadType, boolean sameReportIdNeedRefresh) {
		// Reloads the selected report card. With sameReportIdNeedRefresh false it does nothing
		// when the card's report id equals the last loaded one; with true it reloads anyway.
		// SWITCH releases the old manager without saving, while LOAD and REFRESH save through
		// saveIfNeed first.
		Long sumPlanId = Optional.ofNullable(this.getModel().getValue("id")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
		// 上次加载的报表
		String oldReportId = this.getPageCache().get("OLD_REPORT_ID");
		// Clearing the template key makes the next template card load again. The old report id was
		// read above, before getReportId overwrites it with the selected card's id.
		this.getPageCache().put("OLD_REPORT_TEMPLATE_ID", null);
		Object reportIdStr = this.getReportId();
		// 若是同一id，则不进行动作
		if (!sameReportIdNeedRefresh && Objects.equals(reportIdStr, oldReportId)) {
			return;
		}
		if (EmptyUtil.isEmpty(reportIdStr)) {
			return;
		}

		if (sumPlanLoadType == SumPlanLoadType.SWITCH) {
			// 释放
			this.getOrCreateReportController().release();
		} else {
			// 保存
			this.saveIfNeed();
		}
		// After loading, the lock rule and the row and column filters are applied again to the new
		// sheet.
		this.getOrCreateReportController().load(sumPlanId, this.getSystemId(), sumPlanLoadType);
		String status = (String) this.getModel().getValue("billstatus");
		SheetUtils.lockSheet(this.getSpreadCommandInvoker(), () -> !Objects.equals(status, BillStatus.STAGE.getNumber()));
		this.rowAndColVisible(false);
	}


	/**
	 * 切换参数，按报表模版重新加载
	 *
	 * @param sameReportIdNeedRefresh 相同报表是否需要刷新，真-刷新，假-不刷新
	 */
	public void switchParamLoadChange(String option, boolean sameReportIdNeedRefresh) {
		// 上次加载的报表模版
		String oldTemplateId = this.getPageCache().get("OLD_REPORT_TEMPLATE_ID");
		// Mirror of the report path. Clearing OLD_REPORT_ID lets a later report card reload, and
		// the old template id was read before getReportTemplateId overwrites it.
		this.getPageCache().put("OLD_REPORT_ID", null);
		String reportTemplateIdStr = this.getReportTemplateId();
		if (!sameReportIdNeedRefresh && StringUtils.equals(reportTemplateIdStr, oldTemplateId)) {
			return;
		}
		if (EmptyUtil.isEmpty(reportTemplateIdStr)) {
			return;
		}

		// 保存
		this.saveIfNeed();
		// With no card selected, getReportTemplateId gives 0 and that id is passed on.
		Long templateId = Optional.ofNullable(reportTemplateIdStr).map(o -> Long.valueOf(o)).orElseGet(() -> 0L);
		// 加载报表模版
		this.getOrCreateReportManageController().loadAnalysisTemplate(templateId);
		// 加载数据
		if (!sameReportIdNeedRefresh) {
			// Defaults are set only on a first load of a template; a refresh keeps the filter
			// values already chosen and searches again.
			this.setDefFilter();
		}
		this.search();
	}

	/**
	 * Context-menu entry for amount approval. It collects the selected cells, checks that they may
	 * be approved, then opens the evaluation form with their data ids and their positions below
	 * the column header.
	 */
	public void approvedAmount(SpreadEvent spreadEvent) {
		// 1、获取行列字典
		SpreadSelector spreadSelector = this.getSpreadSelector();
		Map<Integer, Set<Integer>> currentColRows = this.getCurrentColRows(spreadSelector);
		// The map is empty only when the selection has no columns.
		if (currentColRows.isEmpty()) {
			getView().showSuccessNotification(ResManager
					.loadKDString("请至少选择一行数据",
							"ReportPlanSumPlugin_41",
							"tmc-fpm-formplugin",
							new Object[0]));
			return;
		}
		CellDataSource cellDataSource = this.getCellDataSource();
		CacheCellMeta meta = cellDataSource.getMeta();
		// 2、获取选中单元格信息
		List<CacheCell> realCurrentData = this.getRealCurrentData(currentColRows, cellDataSource);
		if (EmptyUtil.isEmpty(realCurrentData)) {
			getView().showSuccessNotification(ResManager
					.loadKDString("没有选中数据，请至少选择一个单元格",
							"ReportPlanSumPlugin_42",
							"tmc-fpm-formplugin",
							new Object[0]));
			return;
		}

		// 4、取当前列维度值列表
		List<ReportCalcVal> currColDimValList = meta.getColDimTree()
				.getRoot()
				.getAllChildren()
				.stream()
				.map(ReportCalcValTreeNode::getCalcVal)
				.collect(Collectors.toList());
		// 5、判断当前是否可以审批
		if (!this.checkCanApproval(realCurrentData)) {
			return;
		}
		Set<String> reportDataIdSet = getReportIdStrSet(realCurrentData);

		// minRow holds the largest row among the column-header values, and data starts one row
		// below it. For example, header rows 0 to 2 give 2, so row 3; a selection starting at row
		// 1 is moved down to 3.
		Integer minRow = currColDimValList.stream().map(ReportCalcVal::getRow).max(Comparator.comparing(Integer::intValue)).get();
		int row = minRow + 1;
		int startRow = spreadSelector.getStartRow();
		// 起始行不能落在表头内
		startRow = startRow > row ? startRow : row;
		// 获取选中的单元格，去除表头
		StringBuilder sb = new StringBuilder();
		int startCol = spreadSelector.getStartCol();
		int endCol = spreadSelector.getEndCol();
		// Positions are built across the columns of each row in turn and joined with the
		// ideographic comma, and the trailing separator is removed.
		for (int i = startRow; i <= spreadSelector.getEndRow(); i++) {
			for (int j = startCol; j <= endCol; j++)
				sb.append(ExcelUtils.xy2Pos(j, i)).append('、');
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		approvedAmount(reportDataIdSet, sb.toString());
	}

	@Override
	public SpreadSelector getSpreadSelector() {
		return super.getSpreadSelector();
	}

	/**
	 * 刷新字段
	 */
	public void refreshFields(Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			this.getModel().setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 加载报表之后的回调操作
	 *
	 * @param loadSuccess 是否加载成功
	 * @param messageList 提示消息
	 */
	public void loadCallback(boolean loadSuccess, List<String> messageList) {
		// Sets the flag the bind path checks after loading. A failed load shows all messages, one
		// per line, in a yes/no confirm whose callback closes the page.
		loadSumReportSuccess = loadSuccess;
		if (!loadSuccess) {
			String errorMsg = messageList.stream().reduce((a, b) -> a + '\n' + b).orElse("");
			getView().showConfirm(ResManager
							.loadKDString("有多条错误消息需要确认。",
									"ReportPlanPlugin_1",
									"tmc-fpm-formplugin",
									new Object[0]),
					errorMsg,
					MessageBoxOptions.YesNo,
					ConfirmTypes.Default,
					new ConfirmCallBackListener("load_sumreport_fail_callback", this));
		}
	}

	/**
	 * 显示审核检查规则结果弹框
	 */
	public void showVerifyResultDialog(Map<String, String> customShowParameter) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("fpm_reportrulechecknotify");
		parameter.getCustomParams().putAll(customShowParameter);
		parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
		getView().showForm(parameter);
	}

	/**
	 * This getter and the two below create one controller per plugin instance, each built with
	 * this plugin as its view.
	 */
	protected IAnalysisReportManageController getOrCreateReportManageController() {
		if (null == this.analysisReportManageController) {
			this.analysisReportManageController = new AnalysisReportManageController(this);
		}
		return this.analysisReportManageController;
	}

	protected ISumPlanManageController getOrCreateReportController() {
		if (null == this.sumPlanManageController) {
			this.sumPlanManageController = new SumPlanManageController(this);
		}
		return this.sumPlanManageController;
	}

	protected IReportVerifyController getReportVerifyController() {
		if (null == this.verifyController) {
			this.verifyController = new ReportVerifyControllerImpl(this);
		}
		return this.verifyController;
	}

	/**
	 * Key of the spreadsheet control that the command invoker drives.
	 */
	protected String getSpreadKey() {
		return "spreadap";
	}

	/**
	 * 重新构造spreadjs
	 */
	public void rebuildSpreadJs(String json) {
		this.getSpreadCommandInvoker().rebuildSpread(json);
	}

	/**
	 * Re-attaches the scoped member F7 listener to every cached page field and analysis filter
	 * field. It returns when neither mapping has entries; otherwise system_id_cache must hold a
	 * number.
	 */
	private void initPageDimF7() {
		String mapperInfoStr = (String) this.getView().getPageCache().get("page_dim_mapping_cache");
		String sysId = (String) this.getView().getPageCache().get("system_id_cache");
		Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
		String filters = this.getPageCache().get("filter");
		if (EmptyUtil.isNoEmpty(filters)) {
			// Filter keys from initAnalysisTpl join the page keys, so those fields get the
			// page-dimension scoping as well.
			mapperInfo.putAll(FpmSerializeUtil.deserialize(filters, Map.class));
		}
		if (EmptyUtil.isEmpty(mapperInfo)) {
			return;
		}
		Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
		Long systemId = Long.valueOf(sysId);
		for (Map.Entry<String, TemplateDim> entry : entries) {
			BasedataEdit pageDim = this.getControl(entry.getKey());
			pageDim.addBeforeF7SelectListener(this.getPageDimBeforeF7SelectListener(entry.getValue(), systemId));
		}
	}

	/**
	 * Builds the F7 filter for a page or filter field. The org and the loaded template's
	 * dimensions are captured when the listener is attached, and the member scope is worked out
	 * when the F7 opens.
	 */
	private BeforeF7SelectListener getPageDimBeforeF7SelectListener(TemplateDim templateDim, Long systemId) {
		// 获取当前报表编报单位
		DynamicObject reportOrgDy = (DynamicObject) this.getModel().getValue("reportorg");
		Long reportOrgId = (Long) reportOrgDy.getPkValue();
		DynamicObject reportTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
		IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
		ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
		// Keyed by dimension id for the SELECT_WHEN_VIEWING lookup below.
		Map<Long, TemplateDim> templateDimMap = reportTemplate.getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId,Function.identity()));
		return beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(systemId).orElseGet(() -> 0L));
			filter.and("dimtype", "=", templateDim.getDimType().getNumber());
			filter.and("dimension", "=", templateDim.getDimensionId());
			// A copy, so the changes below leave the template's own scope untouched.
			List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());

			//页面维度中的币别禁用多选
			if (templateDim.getLocation() == DimLocation.PAGE && templateDim.getDimType() == DimensionType.CURRENCY) {
				showParameter.setMultiSelect(false);
			}
			//查看时选择，包含模板成员域设置的成员
			if (templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING
					&& templateDimMap.containsKey(templateDim.getDimensionId()))
			{
				memberScope.addAll(templateDimMap.get(templateDim.getDimensionId()).getMemberScope());
			}
			//编报单位只能选择当前节点下子节点（包含本身）
			if (templateDim.getDimType() == DimensionType.ORG) {
				// Example: scope [1, 2, 9] and reporting org 1 with children {2, 3} give allowed
				// ids {1, 2, 3}. retainAll then keeps [1, 2], while SELECT_WHEN_VIEWING appends
				// the org ids to the list instead.
				Set<Long> reportOrgIds = ReportPlanSumUtil.getOrgChildren(this.getModel().getDataEntity(), reportOrgId);
				reportOrgIds.add(reportOrgId);
				//查看时选择，则可以选择所有下级节点
				if (templateDim.getScopeType() == TemplateDimMemScopeType.SELECT_WHEN_VIEWING) {
					memberScope.addAll(reportOrgIds);
				}
				else {
					//否则只能选择范围内的下级节点
					memberScope.retainAll(reportOrgIds);
				}
				//若过滤掉非选定的范围后，成员域为空，则选择全部的范围
				if (EmptyUtil.isEmpty(memberScope)) {
					memberScope.addAll(reportOrgIds);
				}
			}
			//期间维度按当前报表取可选成员
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				// The period scope is replaced, not merged, by the report's period filter list.
				memberScope = ReportPlanSumUtil.getPeriodFilterMemberList(this.getReport());
			}
			// An empty scope adds no id condition, so every member of the dimension can be picked.
			if (!CollectionUtils.isEmpty(memberScope)) {
				filter.and("id", "in", memberScope);
			}
			logger.info("维度：{} 过滤成员：{},过滤条件:{}", templateDim.getDimType().getNumber(), memberScope, filter);
			showParameter.getListFilterParameter().setFilter(filter);
			showParameter.setShowTitle(false);
			showParameter.setCaption(String.format(
					ResManager.loadKDString("%s成员", "DimensionManagerList_3",
							"tmc-fpm-formplugin", new Object[]{}),
					templateDim.getDimensionName()));
		};
	}

	/**
	 * Card clicks switch between report cards and analysis template cards; the handler tells them
	 * apart by whether the clicked row has a report id.
	 */
	private void addCardEntryListener() {
		CardEntry cardEntry = this.getControl("card_entryentity");
		cardEntry.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				int row = evt.getRow();
				int[] selectRows = cardEntry.getSelectRows();
				// 不选择或者选择了多个卡片，都默认选中点击的card
				if (selectRows.length != 1) {
					// Only a single selected card goes on to switch content.
					cardEntry.clearEntryState();
					//指定行
					cardEntry.selectCard(row);
					return;
				}
				//切换卡片
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
				Long reportId = entryEntity.get(row).getLong("cardreportid");
				// A row without a report id is a template card; a row with neither id is ignored.
				if (reportId == 0) {
					Long templateId = entryEntity.get(row).getLong("cardreporttemplateid");
					if (templateId == 0) {
						return;
					}
					String reportTemplateId = entryEntity.get(selectRows[0]).getString("cardreporttemplateid");
					String currentTemplateId = getPageCache().get("OLD_REPORT_TEMPLATE_ID");
					// Reloads when the selected row's template id differs from the last loaded
					// one, or when both are empty.
					if((StringUtils.isEmpty(reportTemplateId) && StringUtils.isEmpty(currentTemplateId))
							|| !StringUtils.equals(reportTemplateId, currentTemplateId)) {
						//卡片未关联报表时，按模版重新加载
						clearData();
						// Filters are cleared and the template's menu is built before
						// switchParamLoadChange loads the template with its defaults.
						DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(templateId, EntityMetadataCache.getDataEntityType("fpm_template_bak"));
						initSpreadComponent(template);
						getPageCache().put("INIT_REPORT_FIRST","N");
						switchParamLoadChange("name", false);
					}
					return;
				}
				String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
				DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
				initSpreadJSComponent(report);
				// The first report-card click after the card list was rebuilt only refreshes the
				// menu, since afterBindData has already loaded that report.
				if(Objects.equals(getPageCache().get("INIT_REPORT_FIRST"), "Y")) {
					getPageCache().put("INIT_REPORT_FIRST","N");
					return;
				}
				// Switching releases the previous manager without saving, drops the analysis
				// filter mapping, and reapplies the filters for the new report.
				switchParamLoadChangeReport(SumPlanLoadType.SWITCH,false);
				getPageCache().remove("filter");
				rowAndColVisible(false);
			}
		});
	}

	/**
	 * 方案提交报送
	 */
	private void submitSumPlan() {
		this.saveIfNeed();
		Integer planNum = (Integer) this.getModel().getValue("plannum");
		Integer nextNum = (Integer) this.getModel().getValue("nextnum");
		String billNo = (String) this.getModel().getValue("billno");
		if (this.isAllowSubmit() && planNum + nextNum > 0) {
			String notifyMessage = String.format(ResManager.loadKDString(
					"汇总处理单【%1$s】当前未上报单据数量为%2$s张，且提交后下级编制主体将无法继续报送本期计划额度，请确认是否继续提交？",
					"ReportPlanSumPlugin_2",
					"tmc-fpm-formplugin",
					new Object[]{}), billNo, planNum + nextNum);
			this.getView().showConfirm("",
					notifyMessage,
					MessageBoxOptions.YesNo,
					ConfirmTypes.Default,
					new ConfirmCallBackListener("submit", this));
		} else {
			// 不用确认，直接提交
			this.getView().invokeOperation("submit");
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * 是否报送后允许提交
	 */
	private boolean isAllowSubmit() {
		DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
		Long pkValue = (Long) reportType.getPkValue();
		Long systemId = (Long) ((DynamicObject) this.getModel().getValue("bodysys")).getPkValue();
		String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
		QFilter qFilter = new QFilter("bodysys", "=", systemId)
				.and(new QFilter(reportTypeProp, "=", pkValue))
				.and("enable", "=", "1");
		DynamicObject query = QueryServiceHelper.queryOne("fpm_summaryconfig", "allowsubmit", new QFilter[]{qFilter});
		if (query == null) {
			logger.warn("找不到汇总参数，编报类型：{}", pkValue);
			return true;
		}
		return query.getBoolean("allowsubmit");
	}
    /**
     * 导出Excel
     */
    private void exportExcel()
    {
        // Exports the bill's sheet with one analysis header per attached template. Templates whose
        // header fails validation are left out after their error is shown. All maps are keyed by
        // the bill's own pk, held here in reportId.
        Long reportId = (Long) this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        Map<Long, Map<Long, AnalysisHeader>> headerMap = new HashMap<>(1);
        Map<Long, AnalysisHeader> templateMap = new HashMap<>(templates.size());
        for (DynamicObject template : templates)
        {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            Long templateId = templateDy.getLong("id");
            AnalysisHeader header = new AnalysisHeader();
            boolean isSuccess = this.getAnalysisHeader(header, templateId);
            if (!isSuccess)
            {
                continue;
            }
            templateMap.put(templateId, header);
        }
        headerMap.put(reportId, templateMap);

        // The export uses the page's current inner status, showlimit and page members.
        SumPlanHeader sumPlanHeader = this.getReferIndex(true);
        Map<Long, SumPlanHeader> reportHeaderMap = new HashMap<>(1);
        reportHeaderMap.put(reportId, sumPlanHeader);

        //导出Excel的汇总表的页维度
        List<Long> pageDimS = this.getPageDimMemberIds();
        Map<Long, List<Long>> pageDimMemberIdMap = new HashMap<>(1);
        pageDimMemberIdMap.put(reportId, pageDimS);
        AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(Collections.singleton(reportId), reportHeaderMap, headerMap, pageDimMemberIdMap);
        Tuple<Boolean, String> exportResult = exportExcel.export();
        // item1 tells whether the export succeeded; item2 is then the download location, or
        // otherwise the error text.
        if (exportResult.item1)
        {
            this.getView().download(exportResult.item2);
        }
        else
        {
            this.showErrMessage(Collections.singletonList(exportResult.item2));
        }
    }

    /**
     * Toggles the filter panel by the cached label text. With no cached text the panel counts as
     * collapsed, so the first click opens it.
     */
    private void openFilter()
    {
        Label label = this.getView().getControl("openfilter");
        String openFilter = this.getView().getPageCache().get("open_filter");
        String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin");
        String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin");
        if (EmptyUtil.isEmpty(openFilter) || open.equals(openFilter))
        {
            openFilter = close;
            this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
        }
        else
        {
            openFilter = open;
            this.getView().setVisible(Boolean.FALSE, "flexpanelap8");
        }
        label.setText(openFilter);
        this.getView().getPageCache().put("open_filter", openFilter);
    }

    /**
     * 刷新报表
     */
    private void refreshReport()
    {
        // For a report card, refresh only reapplies the filters with a success message, unless the
        // inner status changed or an approval form was opened; then it restores the cached
        // showlimit choice and reloads. For a template card it reloads the template and keeps the
        // chosen filters.
        boolean innerStatusChangeBoolean = false;
        String innerStatusChange = this.getView().getPageCache().get("innerStatusChange");
        if (StringUtils.isNotEmpty(innerStatusChange))
        {
            innerStatusChangeBoolean = Boolean.parseBoolean(innerStatusChange);
        }
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (StringUtils.isEmpty(templateId))
        {
            Boolean possibleApprovedAmtFlag = Boolean.valueOf(this.getPageCache().get("possible:approved:amount:flag"));
            if (!innerStatusChangeBoolean && !possibleApprovedAmtFlag)
            {
                rowAndColVisible(true);
                return;
            }
            String showLimitChange = this.getView().getPageCache().get("showLimitChange");

            if (!StringUtils.isEmpty(showLimitChange))
            {
                // Restores the cached showlimit before selectReport, so the config step sees that
                // choice.
                this.getModel().setValue("showlimit", Boolean.valueOf(showLimitChange));
            }
            selectReport();
            this.getView().getPageCache().put("innerStatusChange", "false");
        }
        else
        {
            DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(templateId), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
            this.initSpreadComponent(template);
            this.getPageCache().put("INIT_REPORT_FIRST", "N");
            this.switchParamLoadChange("name", true);
            this.getView().getPageCache().put("innerStatusChange", "false");
        }
    }


    /**
     * Appends one card per attached analysis template after the report cards, each labelled as a
     * statistics table and carrying only a template id. The data-changed mark is restored
     * afterwards, and card 0, the default report, is selected.
     */
    private void initAnalysisReportCard()
    {
        DynamicObjectCollection templates = this.getModel().getDataEntity().getDynamicObjectCollection("attachtpl");
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        boolean dataChanged = this.getModel().getDataChanged();
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (DynamicObject template : templates)
        {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", templateDy.getString("name"));
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", ResManager.loadKDString("统计表", "ReportPlanSumPlugin_43", "tmc-fpm-formplugin"));
            dynamicObject.set("cardreporttemplateid", templateDy.getString("id"));
        }
        this.getModel().setDataChanged(dataChanged);
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
    }

    private void showOrNotApprovalAmtColBySummaryConfig()
    {
        // Decides whether the approved-amount switch is shown. It is shown when the first summary
        // config for this system and report type has, for the reporting org, the
        // SUM_AND_CHECK_MAIN_LIMIT setting. With no config, the switch and its cache are left
        // untouched.
        SumPlanRepository sumPlanRepository = new SumPlanRepository();
        Long systemId = (Long) this.getModel().getDataEntity().getDynamicObject("bodysys").getPkValue();
        Long reportTypeId = (Long) this.getModel().getDataEntity().getDynamicObject("reporttype").getPkValue();
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);
        if (EmptyUtil.isEmpty(sumPlanParamConfigList))
        {
            return;
        }
        boolean showLimit = false;
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        Long reportOrgId = (Long) this.getModel().getDataEntity().getDynamicObject("reportorg").getPkValue();
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList)
        {
            if (Objects.equals(sumPlanParamConfigInfo.getOrgMemberId(), reportOrgId))
            {
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (CheckSubLimitType.SUM_AND_CHECK_MAIN_LIMIT == checkSubLimitType)
                {
                    showLimit = true;
                    break;
                }

            }
        }
        String planStatus = this.getModel().getDataEntity().getString("planstatus");
        // For an effective plan, showlimit starts off, and a choice already cached is kept.
        if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus))
        {
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange")))
            {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", "0");
                this.getView().getPageCache().put("showlimit", "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        else
        {
            // Otherwise the config's default is applied when no choice is cached or the cached
            // choice is true; a cached false stays. For example, the config on and nothing cached
            // sets showlimit to 1.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("showLimitChange")) || Objects.equals("true", this.getView().getPageCache().get("showLimitChange")))
            {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showlimit", showLimit ? "1" : "0");
                this.getView().getPageCache().put("showLimitChange", String.valueOf(this.getModel().getValue("showlimit")));
            }
        }
        // Cached so that initSpreadJSComponent can show the switch again after it hides the filter
        // fields.
        getView().getPageCache().put("visible:showlimit", Boolean.valueOf(showLimit).toString());
        this.getView().setVisible(showLimit, new String[]{"showlimit"});
    }

    /**
     * Rebuilds the context menu from the report of the current card row.
     */
    private void updateApprovalButton()
    {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("card_entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        Long reportId = dynamicObject.getLong("cardreportid");
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, "fpm_report", selectFields);
        this.initSpreadJSComponent(report);
    }

    /**
     * Parses the comma-separated ids. An empty field yields an empty set, and showReportPlan then
     * does nothing.
     */
    private void openReportPlanSumCardLink(String prop)
    {
        String noReportSumIdStr = (String) this.getModel().getValue(prop);
        Set<Long> reportSumIds = StringUtils.isEmpty(noReportSumIdStr) ? Collections.emptySet() : Arrays.stream(noReportSumIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
        showReportPlan(reportSumIds);
    }

    private void openReportPlanCardLink(String prop)
    {
        String reportIdStr = (String) this.getModel().getValue(prop);
        List<Long> reportIds = StringUtils.isEmpty(reportIdStr) ? Collections.emptyList() : Arrays.stream(reportIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        showHyperList(reportIds);
    }

    /**
     * 切换报表事件
     */
    private void switchReport()
    {
        // The current card row's report id; without one there is no reload.
        String reportId = (String) this.getModel().getValue("cardreportid");
        if (EmptyUtil.isEmpty(reportId))
        {
            return;
        }
        SumPlanLoadType sumPlanLoadType = SumPlanLoadType.LOAD;
        // LOAD with refresh forced, so the report is saved if needed and read again even when the
        // id is unchanged.
        switchParamLoadChangeReport(sumPlanLoadType, true);
    }

    /**
     * True only for a STAGE bill; dataverify uses it to decide whether to save first.
     */
    private boolean checkRequire()
    {
        String status = this.getModel().getDataEntity().getString("billstatus");
        if (!Objects.equals(status, BillStatus.STAGE.getNumber()))
        {
            return false;
        }
        return true;
    }

    /**
     * Page-dimension and inner-status edits reload only report cards; analysis templates are
     * reloaded by the refresh button instead.
     */
    private void switchReportIfTemplateIdEmpty()
    {
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (StringUtils.isEmpty(templateId))
        {
            this.switchReport();
            this.rowAndColVisible(false);
        }
    }

    /**
     * 获取所有页维度
     *
     * @param reportTemplate 当前报表模板
     * @return 页维度和属性匹配的map
     */
    private Map<String, TemplateDim> getPropToTemplateDimMap(ReportTemplate reportTemplate)
    {
        // Page dimensions map in order to custompagemember1, 2 and 3; for example, two page
        // dimensions give keys 1 and 2. The form has fields for three.
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        // 添加页维度
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        int count = 1;
        for (int i = 0; i < pageDimList.size(); i++)
        {
            TemplateDim templateDim = pageDimList.get(i);
            String pageDimSign = String.format("custompagemember%s", count++);
            mapper.put(pageDimSign, templateDim);
        }
        return mapper;
    }


    /**
     * 获取维度成员F7的选择前事件
     *
     * @param systemId 体系ID
     * @return 维度成员F7的选择前监听
     */
    private BeforeF7SelectListener getFilterBeforeF7SelectListener(Long systemId, TemplateDim templateDim)
    {
        // Unlike the page-dimension listener, this one limits members only by system and dimension
        // type.
        return beforeF7SelectEvent -> {
            // 获取成员列表传参
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 只能选择当前体系下该维度类型的成员
            QFilter filter = new QFilter("bodysystem", "=", systemId);
            filter.and("dimtype", "=", templateDim.getDimType().getNumber());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
            // 设置成员弹框标题
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
        };
    }

    /**
     * 默认隐藏页维度成员和过滤字段
     */
    private void initFilterVisibleFalse()
    {
        this.getView().setVisible(Boolean.FALSE, new String[]{"custompagemember1", "custompagemember2", "custompagemember3"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_col_01", "filter_col_02", "filter_col_03",
                "filter_row_01", "filter_row_02", "filter_01", "filter_02", "showlimit"});
    }

    /**
     * 初始化汇总计划参数信息
     */
    private void initSumPlanParamInfo()
    {
        // Builds the card list from the original report ids, then sets up header fields from the
        // default report: detail-period visibility, the template's amount unit, and the counts.
        Optional<String> originReportIdsOP = Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"));
        if (!originReportIdsOP.isPresent())
        {
            // Without original report ids, the rest of the setup is skipped.
            this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanSumPlugin_1", "tmc-fpm-formplugin"));
            return;
        }
        String reportIds = originReportIdsOP.get();
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        //获取原始报表
        String selectFields = String.join(",", "templatebak", "name", "id", "planstatus");
        // Loaded with only the fields the cards and the menu need: template backup, name, id and
        // plan status.
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", selectFields, new QFilter[]{(new QFilter("id", "in", originalReportIdList))});
        DynamicObject defaultReportDy = this.initCardEntryEntityAndGetDefaultReport(reports);
        // The default report becomes the last loaded report, so a later click on its card counts
        // as a repeat.
        this.getPageCache().put("OLD_REPORT_ID", defaultReportDy.getPkValue().toString());
        this.getView().setVisible(Boolean.FALSE, new String[]{"detailperiod", "flexpanelap8"});
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        // The detail period field appears only when the report type names an org report type; a
        // blank value keeps it hidden.
        if (EmptyUtil.isNoEmpty(detailReportType.trim()))
        {
            this.getView().setVisible(Boolean.TRUE, new String[]{"detailperiod"});
        }
        DynamicObject template = defaultReportDy.getDynamicObject("templatebak");
        String amount = template.getString("amountunit");
        this.getView().setEnable(Boolean.FALSE, new String[]{"amountunit"});
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);
        // Counts are refreshed for every status except C.
        if (!"C".equals(this.getModel().getDataEntity().getString("billstatus")))
        {
            this.getOrCreateReportController().countSumPlan((Long) this.getModel().getDataEntity().getPkValue());
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
        this.initSpreadJSComponent(defaultReportDy);
    }


    /**
     * Refills the card list with one card per loaded report, main report first, and returns that
     * first report. The list of loaded reports must not be empty.
     */
    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObject[] reports)
    {
        DynamicObjectCollection cardEntryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        cardEntryEntity.clear();
        // getReportScore gives 0 to the main report and 1 to the others. The sort is stable, so
        // the others keep their loaded order.
        List<DynamicObject> reportList = Arrays.stream(reports).sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
        //记录原数据修改状态
        boolean dataChanged = this.getModel().getDataChanged();
        String innerStatus = this.getModel().getDataEntity().getBoolean("offsetornot") ? "1" : "0";
        for (int i = 0; i < reportList.size(); i++)
        {
            DynamicObject report = reportList.get(i);
            DynamicObject templateDy = report.getDynamicObject("templatebak");
            boolean isMainTable = templateDy.getBoolean("ismaintable");
            // Set on every pass of the loop, so the last report in sorted order decides whether
            // the child-report search is visible.
            this.getView().setVisible(isMainTable, new String[]{"linksearchchild"});
            String reportType = isMainTable ? ResManager.loadKDString("主表", "ReportPlanSumPlugin_8", "tmc-fpm-formplugin") :
                    ResManager.loadKDString("子表", "ReportPlanSumPlugin_9", "tmc-fpm-formplugin");
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportinnerstatus", innerStatus);
            dynamicObject.set("cardreportreporttype", reportType);
            dynamicObject.set("cardreportid", report.getString("id"));
        }
        //恢复原数据修改状态
        this.getModel().setDataChanged(dataChanged);
        DynamicObject defaultReportDy = reportList.get(0);
        this.getView().updateView("card_entryentity");
        CardEntry cardEntry = this.getControl("card_entryentity");
        // Set before the first card is selected, so the next click on a report card only rebuilds
        // the menu.
        this.getPageCache().put("INIT_REPORT_FIRST", "Y");
        cardEntry.selectCard(0);
        this.getModel().setValue("reportcount", this.getModel().getEntryRowCount("card_entryentity"));
        return defaultReportDy;
    }

    private int getReportScore(DynamicObject report)
    {
        if (Objects.equals(report.getString("id"), this.getModel().getDataEntity().getString("mainreportid")))
        {
            return 0;
        }
        return 1;
    }

    /**
     * Empties all seven filter fields through setValue, so their change events run.
     */
    private void clearData()
    {
        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);
    }

    /**
     * 设置filter默认值
     */
    private void setDefFilter() {
        // Fills default members into the cached filter fields. An org cached by getAnalysisHeader
        // wins once and is then removed. Other dimensions with defaults use
        // ReportPlanSumUtil.getFilterMember, org dimensions without defaults take members from the
        // bill, and periods are set last from the report. The filter mapping must already be
        // cached.
        String filters = this.getPageCache().get("filter");
        Map<String, TemplateDim> deserialize = FpmSerializeUtil.deserialize(filters, Map.class);
        String org = this.getPageCache().get("org");
        DynamicObject sumPlanRecord = this.getModel().getDataEntity();
        deserialize.entrySet().stream().filter(e -> EmptyUtil.isNoEmpty(e.getValue().getDefaultFilter().size()))
                .forEach(e -> {
                    //页面缓存中有机构时默认该机构
                    if (StringUtils.isNotEmpty(org) && e.getValue().getDimType() == DimensionType.ORG) {
                        this.getModel().setValue(e.getKey(), new Object[]{Long.valueOf(org)});
                        this.getPageCache().remove("org");
                    } else {
                        TemplateDim templateDim = e.getValue();
                        List<Long> defaultFilter = ReportPlanSumUtil.getFilterMember(templateDim, sumPlanRecord);
                        defaultFilter = Objects.isNull(defaultFilter) ? Collections.emptyList() : defaultFilter;
                        this.getModel().setValue(e.getKey(), defaultFilter.toArray());
                    }
                });
        //机构维度没有默认过滤成员时按单据取成员
        deserialize.entrySet().stream()
                .filter(e -> e.getValue().getDimType() == DimensionType.ORG)
                .filter(e -> EmptyUtil.isEmpty((Collection) e.getValue().getDefaultFilter())).forEach(e -> {
                    List<Long> defaultFilter = ReportPlanSumUtil.getFilterMember(e.getValue(), sumPlanRecord);
                    this.getModel().setValue(e.getKey(), defaultFilter.toArray());
                });
        //期间特殊处理
        Report report = this.getReport();
        TemplateType templateType = report.getTemplate().getTemplateType();
        for (Map.Entry<String, TemplateDim> entry : deserialize.entrySet()) {
            TemplateDim value = entry.getValue();
            if (value.getDimType() == DimensionType.PERIOD) {
                // For a detail template, and for period dimensions not on columns, the current
                // report period's detail periods are used; a column period dimension takes the
                // period filter list.
                if (templateType.isDetail()) {
                    this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                } else {
                    //如果列上是期间,取当前期间
                    DimLocation location = value.getLocation();
                    if (DimLocation.COL == location) {
                        this.getModel().setValue(entry.getKey(), ReportPlanSumUtil.getPeriodFilterMemberList(this.getReport()).toArray());
                    } else {
                        //取下级
                        this.getModel().setValue(entry.getKey(), report.getCurrentReportPeriodDetailIfHasDetail().stream().map(DimMember::getId).toArray());
                    }
                }
            }
        }
        this.getView().updateView("splitpanelap1");
    }

    /**
     * 根据界面过滤条件信息更新分析上下文对象封装过滤得到的维度成员信息
     */
    private boolean getAnalysisHeader(AnalysisHeader header, Long analysisTemplateId) {
        // Fills the header from the bill and the filter fields. It returns false, with an error
        // shown, when required fields are missing or the query would be too large.
        if (!ReportPlanSumUtil.checkRequiredField(this.getModel().getDataEntity())) {
            String err = ResManager.loadKDString("请填写必录项。", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }
        DynamicObject sumPlan = this.getModel().getDataEntity();
        ReportPlanSumUtil.fillHeader(header, sumPlan);
        ReportTemplate analysisTemplate = this.templateRepository.loadTemplateBak(analysisTemplateId);
        // 过滤条件面板所选模板与单据模板一致，则以单据为准，其余以模板为准
        String currentTemplateId = (String) this.getModel().getValue("cardreporttemplateid");
        Set<Long> filterMemberSet;
        // The filter fields belong to the selected template card, so they apply only to that
        // template; other templates use their own defaults.
        if (EmptyUtil.isNoEmpty(currentTemplateId) && Objects.equals(analysisTemplateId, Long.valueOf(currentTemplateId))) {
            filterMemberSet = ReportPlanSumUtil.getFilterConditions(sumPlan);
        } else {
            filterMemberSet = ReportPlanSumUtil.getFilterConditions(analysisTemplate, sumPlan);
        }
        ReportTemplate reportTemplate = getOrCreateReportController().getManagerFromCache().getReportTemplate();
        ReportPlanSumUtil.fillMembers(filterMemberSet, header, reportTemplate, analysisTemplate, sumPlan);
        DynamicObject org = sumPlan.getDynamicObject("reportorg");
        if (CollectionUtils.isEmpty(header.getOrg())) {
            // With no org chosen, the reporting org is used and cached as org, which setDefFilter
            // later puts into the org filter.
            this.getPageCache().put("org", String.valueOf(org.getLong("id")));
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }
        int subjectSize = ReportPlanSumUtil.getSubjectSize(header, sumPlan);
        // Caps orgs times subjects; for example, 3 orgs and 500 subjects count as 1500 rows
        // against MAX_QUERY_ROW_COUNT.
        if (header.getOrg().size() * subjectSize > ReportPlanSumUtil.MAX_QUERY_ROW_COUNT) {
            String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。", "FundPositionTableReportPlugin_6", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(String.format(err, ReportPlanSumUtil.MAX_QUERY_ROW_COUNT)));
            return false;
        }
        return true;
    }

    /**
     * 搜索
     */
    private void search() {
        // Searches only when a template card is current; the header built from the filter fields
        // goes to the analysis controller.
        String templateId = (String) this.getModel().getValue("cardreporttemplateid");
        if (EmptyUtil.isEmpty(templateId)) {
            return;
        }
        AnalysisHeader header = new AnalysisHeader();
        boolean isSuccess = this.getAnalysisHeader(header, Long.parseLong(templateId));
        if (!isSuccess) {
            return;
        }
        getOrCreateReportManageController().loadSumPlanAnalysisReport(Long.parseLong(templateId), header);
    }

    /**
     * 获取选中卡片的模板ID
     *
     * @return 模板ID
     */
    private String getReportTemplateId() {
        // Returns 0 with no selection. Otherwise it returns the selected row's template id and
        // also stores it as the last loaded template, so callers must read the old value before
        // calling.
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return "0";
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        String reportTemplateId = entryEntity.get(selectRows[0]).getString("cardreporttemplateid");
        String currentTemplateId = this.getPageCache().get("OLD_REPORT_TEMPLATE_ID");
        if (!Objects.equals(reportTemplateId, currentTemplateId)) {
            this.getPageCache().put("OLD_REPORT_TEMPLATE_ID", reportTemplateId);
        }
        return reportTemplateId;
    }

    /**
     * 获取选中卡片的编报ID
     *
     * @return reportMainId
     */
    private String getReportId() {
        // Same contract as getReportTemplateId, but for cardreportid and OLD_REPORT_ID.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        CardEntry cardEntry = (CardEntry) this.getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return "0";
        }
        String reportId = entryEntity.get(selectRows[0]).getString("cardreportid");
        String currentReportId = this.getPageCache().get("OLD_REPORT_ID");
        if (!Objects.equals(reportId, currentReportId)) {
            this.getPageCache().put("OLD_REPORT_ID", reportId);
        }
        return reportId;
    }

    private Long getSystemId() {
        DynamicObject systemDyObj = (DynamicObject) this.getModel().getValue("bodysys");
        return systemDyObj.getLong("id");
    }

    /**
     * 获取页面选中的外部维值
     */
    private List<Long> getPageDimMemberIds() {
        // 最多三个页面维成员
        List<Long> pageDimS = new ArrayList<>(2);
        // Members are taken in field order 1, 2, 3 and empty fields are skipped, so two filled
        // fields give a two-element list.
        Long pageMember1 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember1")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember1)) {
            pageDimS.add(pageMember1);
        }
        Long pageMember2 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember2")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember2)) {
            pageDimS.add(pageMember2);
        }
        Long pageMember3 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember3")).map(o -> Long.valueOf(o.getPkValue().toString())).orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember3)) {
            pageDimS.add(pageMember3);
        }
        return pageDimS;
    }

    /**
     * 查看汇总单据
     */
    private void showReportPlan(Set<Long> reportSumIds) {
        // Opens the summary-plan tree list limited to these ids; an empty set does nothing.
        if (EmptyUtil.isEmpty(reportSumIds)) {
            return;
        }
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_reportplansum")
                .searchFormNumber("fpm_reportplansum")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportSumIds))
                .listForm("fpm_reportplansum")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                .linkSearch(true)
                .caption(ResManager.loadKDString("联查下级汇总单据", "ReportPlanSumPlugin_44", "tmc-fpm-formplugin", new Object[0]))
                .build()));
    }


    /**
     * 超链接查询报表
     */
    private void showHyperList(List<Long> reportIds) {
        // Opens the report-process tree list limited to these ids; an empty list does nothing.
        if (EmptyUtil.isEmpty(reportIds)) {
            return;
        }
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_report_process")
                .searchFormNumber("fpm_report_process")
                .listFormId("bos_treelist")
                .searchIds(new ArrayList<>(reportIds))
                .listForm("fpm_report_process")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_SUM_PLAN_RECORD)
                .linkSearch(true)
                .caption(ResManager.loadKDString("联查计划编制单据", "ReportPlanSumPlugin_3", "tmc-fpm-formplugin", new Object[0]))
                .build()));

    }

    /**
     * 初始化表头，隐藏过滤行
     *
     * @param report 报表
     */
    private void initSpreadJSComponent(DynamicObject report) {
        // Hides and empties all seven filter fields, shows showlimit again when the config step
        // marked it visible, and rebuilds the context menu from the report's template type,
        // main-table flag, plan status and the bill status.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02", "filter_01", "filter_02"});
        this.getModel().setValue("filter_col_01", null);
        this.getModel().setValue("filter_col_02", null);
        this.getModel().setValue("filter_col_03", null);
        this.getModel().setValue("filter_row_01", null);
        this.getModel().setValue("filter_row_02", null);
        this.getModel().setValue("filter_01", null);
        this.getModel().setValue("filter_02", null);
        String visibleShowLimit = this.getView().getPageCache().get("visible:showlimit");
        if (Boolean.parseBoolean(visibleShowLimit)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"showlimit"});
        }
        // 报表过程中可用右键菜单
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("templatebak");
        String templateType = templateDy.getString("templatetype");
        // Detail templates allow deleting rows and editing or deleting comments.
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        // 审批金额加载
        initApprovedAmountButtonIfNeed(extraMenuItems);
        // 默认显示联查下级编报
        extraMenuItems.add(ContextMenuItemsEnum.QUERYSUBREPORTRECORD);

        String planStatus = report.getString("planstatus");
        Boolean isMainTable = templateDy.getBoolean("ismaintable");
        // Execution-record search is offered only for the main table of an effective plan.
        if (EmptyUtil.isNoEmpty(planStatus) && ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
            if (EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
                extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
            }
        }

        // 主表可联查收支汇总
        if (EmptyUtil.isNoEmpty(isMainTable) && isMainTable) {
            extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        }


        // 单据非暂存状态时隐藏粘贴、删除行、清除内容
        ReportProcessStatus statusByVal = ReportProcessStatus.getStatusByVal(getModel().getDataEntity().getString("billstatus"));
        ISpreadCommand spreadCommand;
        // A status that getStatusByVal cannot map keeps the full menu. A known non-save status
        // hides paste, delete rows and clear contents.
        if (Objects.nonNull(statusByVal) && !ReportProcessStatus.isSave(statusByVal)) {
            List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
            hideItems.add(ContextMenuItemsEnum.PASTEALL);
            hideItems.add(ContextMenuItemsEnum.DELETEROWS);
            hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems)
                    .generatorChain(this.getSpreadCommandInvoker());
        } else {
            spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                    .generatorChain(this.getSpreadCommandInvoker());
        }
        spreadCommand.execCommand();
    }

    /**
     * 按模板初始化右键菜单
     *
     * @param template 模板
     */
    private void initSpreadComponent(DynamicObject template) {
        // Template-card version of the menu setup: only the detail-template items are added, and
        // nothing is hidden.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        String templateType = template.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
            extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems)
                .generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    /**
     * Adds the approve-amount item only for a STAGE bill not opened in VIEW status. The enabled
     * summary config for this system and report type must have an item for the reporting org whose
     * setting is not ONLY_SUM_AUDIT. A missing config or item shows a tip instead.
     */
    private void initApprovedAmountButtonIfNeed(List<ContextMenuItemsEnum> extraMenuItems) {

        if (!Objects.equals(this.getModel().getValue("billstatus"), BillStatusEnum.STAGE.getCode())) {
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(formShowParameter) && formShowParameter.getStatus() == OperationStatus.VIEW) {
            return;
        }

        DynamicObject reportOrg = (DynamicObject) this.getModel().getValue("reportorg");
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");

        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid");
        String selectFields = String.join(",", "name", String.join(".", "treeentryentity", "sum_reportorg"), String.join(".", "treeentryentity", "sum_ischecksublimit"));

        DynamicObject summaryConfig = TmcDataServiceHelper.loadSingle("fpm_summaryconfig", selectFields,
                new QFilter[]{
                        new QFilter("bodysys", "=", bodySys.getPkValue())
                                .and(reportTypeProp, "in", Collections.singletonList(reportType.getPkValue()))
                                .and("enable", "=", "1")
                });

        if (EmptyUtil.isEmpty(summaryConfig)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】没有可用的汇总参数配置，请确认。",
                    "ReportPlanSumPlugin_16", "tmc-fpm-formplugin", new Object[0]),
                    bodySys.getString("name"), reportType.getString("name")));
            return;
        }

        DynamicObjectCollection sumTreeEntity = summaryConfig.getDynamicObjectCollection("treeentryentity");
        Optional<DynamicObject> first = sumTreeEntity.stream()
                .filter(dy -> Objects.equals(dy.getDynamicObject("sum_reportorg").getPkValue(), reportOrg.getPkValue()))
                .findFirst();

        if (!first.isPresent()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系【%1$s】编报类型【%2$s】的汇总参数配置【%3$s】中没有汇总编报主体【%4$s】的配置项，请确认。",
                    "ReportPlanSumPlugin_17", "tmc-fpm-formplugin", new Object[0]),
                    bodySys.getString("name"), reportType.getString("name"), summaryConfig.getString("name"), reportOrg.getString("name")));
            return;
        }

        DynamicObject dynamicObject = first.get();
        String checkSubLimit = dynamicObject.getString("sum_ischecksublimit");
        if (Objects.equals(checkSubLimit, SummaryConfigCheckSubLimitEnum.ONLY_SUM_AUDIT.getValue())) {
            return;
        }

        extraMenuItems.add(ContextMenuItemsEnum.APPROVEDAMOUNT);
    }

	//金额样式处理
	private void dealCellStyle(List<Cell> cells) {
		//拿到列上标识
		Map<String, Set<Integer>> markColMap = this.markFlagOfCol(null);
		// Colours amount data cells using column marks read back from the cache. Empty or zero
		// amounts turn grey, non-zero adjustment amounts get a light blue background with black
		// text, and negative adjusted available amounts turn red. For example, -50 in an
		// adjusted-available column turns red.
		Set<Integer> sumPlanCols = markColMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue());
		Set<Integer> adjustedAvaAmtCols = markColMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue());
		//参照取数的不需要
		cells = cells.stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
		for (Cell cell : cells) {
			CellStyleInfo styleInfo = cell.getStyleInfo();
			int col = cell.getCol();
			if (cell.getCellType() != CellTypeEnum.AMOUNT) {
				continue;
			}
			Object value = cell.getValue();
			// Zero is tested on the numeric value, so 0.00 counts as zero too.
			if (EmptyUtil.isEmpty(value) || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
				styleInfo.setFrc("#999999");
				continue;
			}
			if (sumPlanCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					String color = "#000000";
					BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) == 0) {
						color = "#999999";
					} else {
						styleInfo.setBkc("#DFE6FA");
					}
					styleInfo.setFrc(color);
				}
				continue;
			}
			if (adjustedAvaAmtCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) < 0) {
						styleInfo.setFrc("#ef4136");
					}
				}
			}
		}
	}

	/**
	 * 标记列
	 */
	private Map<String, Set<Integer>> markFlagOfCol(Book book) {
		// With a book, finds the column-header cells whose trimmed text equals the name of one of
		// three plan-change indexes, and caches their columns by index value. Without a book, it
		// returns the cached map.
		if (EmptyUtil.isNoEmpty(book)) {
			Map<String, Set<Integer>> markMap = new HashMap<>(16);
			List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS).collect(Collectors.toList());

			//调整额
			Set<Integer> adjustAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);

			//调整后可用额度
			Set<Integer> adjustedAvaAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);

			//调整后额度
			Set<Integer> afterAdjAmtCols = colDimsLst.stream()
					.filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);

			// dealCellStyle reads this cache, which is why refreshBook calls the book variant
			// first.
			this.getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
			return markMap;
		} else {
			return FpmSerializeUtil.deserialize(this.getView().getPageCache().get("cellColMarkInfo"), Map.class);
		}
	}

	/**
	 * Main-table filters are set up only when no template card is current.
	 */
	private void filterControlInit() {
		String value = (String) getModel().getValue("cardreporttemplateid");
		if (StringUtils.isNotEmpty(value)) {
			return;
		}
		this.initMainTableFilter();
	}

	/**
	 * Shows and scopes the row and column filter fields of the loaded report template. The key
	 * carries the level, so a column dimension at level 2 maps to filter_col_02. Page and other
	 * locations are skipped.
	 */
	private void initMainTableFilter() {
		IReportDataManagerV2 reportDataManager = this.getOrCreateReportController().getManagerFromCache();
		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		Long systemId = reportTemplate.getSystemId();
		List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream().filter(item -> !item.isViDim())
				.filter(item -> item.getDimType() != DimensionType.METRIC)
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());
		for (TemplateDim templateDim : filterDimList) {
			String controlKey = "";
			if (templateDim.getLocation() == DimLocation.COL) {
				controlKey = String.format("filter_col_0%s", templateDim.getLevel());
			} else if (templateDim.getLocation() == DimLocation.ROW) {
				controlKey = String.format("filter_row_0%s", templateDim.getLevel());
			} else {
				continue;
			}
			if (!templateDim.isFilterDim()) {
				continue;
			}
			logger.info("过滤条件字段标识：{}", controlKey);
			this.getView().setVisible(Boolean.TRUE, new String[] { controlKey });
			BasedataEdit filterDim = this.getControl(controlKey);
			if (EmptyUtil.isEmpty(filterDim)) {
				continue;
			}
			filterDim.setCaption(new LocaleString(EmptyUtil.isEmpty(templateDim.getDimensionName()) ? "" : templateDim.getDimensionName() + "："));
			filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter filter = new QFilter("bodysystem", "=", systemId);
				filter.and("dimtype", "=", templateDim.getDimType().getNumber());
				filter.and("dimension", "=", templateDim.getDimensionId());
				// Periods are limited to the report's period filter list, and other dimensions to
				// the template member scope.
				if (templateDim.getDimType() == DimensionType.PERIOD) {
					List<Long> currenPeriodChildList = ReportPlanSumUtil.getPeriodFilterMemberList(getReport());
					filter.and("id", "in", currenPeriodChildList);
				} else {
					filter.and("id", "in", templateDim.getMemberScope());
				}
				showParameter.getListFilterParameter().setFilter(filter);
				showParameter.setShowTitle(false);
				showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), templateDim.getDimensionName()));
			});
		}
	}

	/**
	 * Builds the report model from the bill using its full data entity.
	 */
	private Report getReport() {
		return ReportPlanSumUtil.getReport(this.getModel().getDataEntity(true));
	}

	/**
	 * Recomputes the hidden columns and rows from the filters, first shows what was hidden before,
	 * then hides the new set, so dropping a filter member brings its columns back.
	 */
	private void rowAndColVisible(boolean showSuccess) {
		IReportDataManagerV2 managerFromCache = this.getOrCreateReportController().getManagerFromCache();
		ReportTemplate reportTemplate = managerFromCache.getReportTemplate();
		// Detail templates have no hide-empty-rows button.
		if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "hideemptyrow" });
		}
		List<Integer> needHideColList = this.getColNeedHiddenByFilter(managerFromCache);
		List<Integer> needHideRowList = this.getRowNeedHiddenByFilter(managerFromCache);
		//之前有隐藏，刚才不隐藏了，需要先展示出来之前已隐藏的行列
		this.hiddenByCache();
		//刚才要隐藏
		this.hiddenIfNeedAndRefreshCache(needHideColList, needHideRowList);
		if (showSuccess) {
			getView().showSuccessNotification(ResManager.loadKDString("查询成功", "ReportPlanSumPlugin_10", "tmc-fpm-formplugin"));
		}
	}

	private void hiddenIfNeedAndRefreshCache(List<Integer> needHideColList, List<Integer> needHideRowList) {
		// When nothing is to be hidden now, the cache keeps the previous lists.
		if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
			ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
			hideSpreadCommand.execCommand();

			this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
			this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
		}
	}

	//展示时用到
	private void hiddenByCache() {
		// Shows the rows and columns recorded by the last hide; it acts only when both lists were
		// cached.
		String hideColsStr = this.getPageCache().get("HIDECOLS");
		String hideRowsStr = this.getPageCache().get("HIDEROWS");
		if (EmptyUtil.isEmpty(hideColsStr) || EmptyUtil.isEmpty(hideRowsStr)) {
			return;
		}
		List<Integer> colS = new ArrayList<>(16);
		if (EmptyUtil.isNotEmpty(hideColsStr)) {
			colS = JSONArray.parseArray(hideColsStr, Integer.class);
		}
		List<Integer> rowS = new ArrayList<>(16);
		if (EmptyUtil.isNotEmpty(hideRowsStr)) {
			rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
		}
		ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(this.getSpreadCommandInvoker(), rowS, colS, true);
		showSpreadCommand.execCommand();
	}

	//需要隐藏的行:过滤条件未选中的行成员所在的行
	private List<Integer> getRowNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
		// Hides rows whose value for a filtered row dimension is not among the selected members.
		// Dimensions without selected members add no condition, and the conditions are joined with
		// or; with nothing selected the list is empty.
		CacheCellMeta meta = this.getCellDataSource().getMeta();
		//当前行维度的成员值
		List<ReportCalcVal> currRowDimValList  = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		//先拿到选中的维度
		List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream().filter(item -> !item.isViDim())
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Predicate<ReportCalcVal> rowFilter = null;
		for (TemplateDim templateDim : rowDimList) {
			if (!templateDim.isFilterDim()) {
				continue;
			}
			int level = templateDim.getLevel();
			String filterProp = String.format("filter_row_0%s", level);
			DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
			// The selected members come from the multi-select field named filter_row_0 followed by
			// the dimension level.
			Set<Long> filterRowMemberIdSet = filterColDy.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
			if (EmptyUtil.isEmpty(filterRowMemberIdSet)) {
				continue;
			}
			//未被过滤条件选中的成员所在的行需要隐藏
			Predicate<ReportCalcVal> rowMemberFilter = this.getFilterMemberIdFilter(reportCalcVal -> true, filterRowMemberIdSet, templateDim);
			rowFilter = rowFilter == null ? rowMemberFilter : rowFilter.or(rowMemberFilter);
		}
		if (rowFilter == null) {
			return Collections.emptyList();
		}
		List<ReportCalcVal> needHideList = currRowDimValList.stream().filter(rowFilter::test).collect(Collectors.toList());

		Set<Integer> needHideRowSet = new HashSet<>(needHideList.size());
		for (ReportCalcVal reportCalcVal : needHideList) {
			needHideRowSet.add(reportCalcVal.getRow());
			// A value spanning several rows covers them all; for example, row 5 with span 3 hides
			// rows 5, 6 and 7.
			for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
				needHideRowSet.add(reportCalcVal.getRow() + i);
			}
		}
		return new ArrayList<>(needHideRowSet);
	}

	//需要隐藏的列:过滤条件要处理的列的成员是否被选中，期间的上级或下级期间被选中时也认为其为选中，需要展示
	private List<Integer> getColNeedHiddenByFilter(IReportDataManagerV2 reportDataManager) {
		// Hides the metric columns chosen by showlimit, plus columns whose value for a filtered
		// column dimension is unselected.
		CacheCellMeta meta = this.getCellDataSource().getMeta();
		//当前列维度的成员值
		List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

		//模板
		ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
		//先拿到选中的维度
		List<TemplateDim> colDimList = reportTemplate.getColDimList().stream().filter(item -> !item.isViDim())
				.filter(item -> item.getDimType() != DimensionType.METRIC)
				.sorted(Comparator.comparingInt(TemplateDim::getLevel))
				.collect(Collectors.toList());
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		//先根据未审批和是否显示(指标维度选中成员所在的列足此过滤条件，是否不选审批中是此过滤条件)确定指标列成员所在列
		//true:展示所有数据,不代表展示审批中的数据;false:不展示审批中的数据
		Predicate<ReportCalcVal> metricFilter = this.getMetricFilterByShowOrNotApproval(reportDataManager, currColDimValList);

		List<ReportCalcVal> needHideList = new ArrayList<>(16);
		for (TemplateDim templateDim : colDimList) {
			//未被选中为过滤条件，则不需要处理
			if (!templateDim.isFilterDim()) {
				continue;
			}
			int level = templateDim.getLevel();
			String filterProp = String.format("filter_col_0%s", level);
			//当前列维度的最大行高
			Integer maxRow = currColDimValList.stream().filter(item -> templateDim.getDimensionId().equals(item.getDimensionId())).map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);
			DynamicObjectCollection filterColDy = dataEntity.getDynamicObjectCollection(filterProp);
			Set<Long> filterColMemberIdSet = filterColDy.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
			// For periods the selection is widened. A selected period adds its parent period, and,
			// when all its children are periods of the same dimension, all of those children.
			// Selecting a child period thus keeps its parent's header visible.
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				//选择折叠父期间有可能在列表中不存在，需要对应处理
				List<ReportCalcValTreeNode> selectedFilterTreeNodeList = meta.getColDimTree().getRoot().getAllChildren().stream().filter(treeNode -> filterColMemberIdSet.contains(treeNode.getValue())).collect(Collectors.toList());
				for (ReportCalcValTreeNode treeNode : selectedFilterTreeNodeList) {
					//有父期间->加入父期间到选中值
					boolean existParentPeriod = Objects.nonNull(treeNode.getParent()) && Objects.nonNull(treeNode.getParent().getCalcVal())
							&& Objects.equals(treeNode.getParent().getCalcVal().getDimensionId(), templateDim.getDimensionId());
					if (existParentPeriod) {
						filterColMemberIdSet.add((Long) treeNode.getParent().getCalcVal().getValue());
					}
					//子节点全是期间->加入全部子期间到选中值
					boolean existDetailPeriod = !CollectionUtils.isEmpty(treeNode.getChildren()) && treeNode.getChildren().stream()
							.map(ReportCalcValTreeNode::getCalcVal)
							.allMatch(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), templateDim.getDimensionId()));
					if (existDetailPeriod) {
						treeNode.getChildren().stream()
								.map(ReportCalcValTreeNode::getCalcVal)
								.map(ReportCalcVal::getValue)
								.map(o -> (Long) o)
								.forEach(filterColMemberIdSet::add);
					}
				}
			}
			//未选择过滤成员则不需要处理
			if (EmptyUtil.isEmpty(filterColMemberIdSet)) {
				continue;
			}
			//展开的维度成员不在已选中的过滤成员中时隐藏成员所在列
			metricFilter = metricFilter.or(this.getFilterMemberIdFilter(reportCalcVal -> reportCalcVal.getRow() <= maxRow, filterColMemberIdSet, templateDim));
		}
		List<ReportCalcVal> hideList = currColDimValList.stream().filter(metricFilter::test).collect(Collectors.toList());

		if (!CollectionUtils.isEmpty(hideList)) {
			needHideList.addAll(hideList);
		}
		//隐藏的列
		Set<Integer> needHideColSet = new HashSet<>(needHideList.size());
		for (ReportCalcVal reportCalcVal : needHideList) {
			needHideColSet.add(reportCalcVal.getCol());
			// Spans widen the hidden set, as in the row case.
			for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
				needHideColSet.add(reportCalcVal.getCol() + i);
			}
		}
		return new ArrayList<>(needHideColSet);
	}

	//先根据未审批和是否显示(指标维度选中成员所在的列足此过滤条件，是否不选审批中是此过滤条件)确定指标列成员所在列
	private Predicate<ReportCalcVal> getMetricFilterByShowOrNotApproval(IReportDataManagerV2 reportDataManager, List<ReportCalcVal> currColDimValList) {
		FundPlanSystem system = reportDataManager.getSystem();
		Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
		// Members are keyed by their template metric type, and the first member of each type wins.
		Map<TemplateMetricType, MetricMember> metricMemberMap = metricDimension.getAllDimMemberList().stream().map(MetricMember.class::cast).collect(Collectors.toMap(MetricMember::getTemplateMetricType, Function.identity(), (a, b) -> a));

		//true:展示所有数据,不代表展示审批中的数据;false:不展示审批中的数据
		Boolean showLimit = (Boolean) this.getModel().getValue("showlimit");
		Predicate<ReportCalcVal> metricColFilter = !showLimit ? this.getApprovalColFilter(metricMemberMap, metricDimension.getId()) :
				this.getFilterByTemplateMetricTypes(metricMemberMap, metricDimension.getId(),
						TemplateMetricType.PLANAMT);
		Set<Integer> metricColSet = currColDimValList.stream().filter(metricColFilter).map(ReportCalcVal::getCol).collect(Collectors.toSet());
		//指标列的最大行数
		Integer metricMaxRow = currColDimValList.stream().filter(ReportCalcVal::isMetric).map(ReportCalcVal::getRow)
				.max(Integer::compareTo).get();
		//需要隐藏的指标在指标列并且在指标列的最大行，且不是参照单元格
		Predicate<ReportCalcVal> metricFilter = reportCalcVal -> metricColSet.contains(reportCalcVal.getCol()) && (reportCalcVal.getRow() == metricMaxRow) && !reportCalcVal.isReferenceCell();
		return metricFilter;
	}

	/**
	 * Matches values of the given dimension that pass the extra test and are not among the
	 * selected member ids.
	 */
	private Predicate<ReportCalcVal> getFilterMemberIdFilter(Predicate<ReportCalcVal> predicate, Set<Long> filterColMemberIdSet, TemplateDim templateDim) {
		return reportCalcVal -> predicate.test(reportCalcVal)
				&& Objects.equals(templateDim.getDimensionId(), reportCalcVal.getDimensionId())
				&& !filterColMemberIdSet.contains(reportCalcVal.getValue());
	}

    // 获取核定金额列过滤器
    private Predicate<ReportCalcVal> getApprovalColFilter(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId) {
        return getFilterByTemplateMetricTypes(metricMemberMap, metricDimId, TemplateMetricType.REPORTPLANAMT, TemplateMetricType.ORIGINALPLANAMT);
    }

    /**
     * Types with no member in the system are dropped. The predicate matches values of the metric
     * dimension whose member is one of the remaining ids.
     */
    private Predicate<ReportCalcVal> getFilterByTemplateMetricTypes(Map<TemplateMetricType, MetricMember> metricMemberMap, Long metricDimId, TemplateMetricType... templateMetricTypes) {
        Set<Long> metricIdSet = Arrays.stream(templateMetricTypes)
                .map(metricMemberMap::get)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        return reportCalcVal -> Objects.equals(metricDimId, reportCalcVal.getDimensionId()) && metricIdSet.contains(reportCalcVal.getValue());
    }

    /**
     * Returns the pk for base-data fields and the raw value for others. The cast is unchecked, so
     * a wrong class only fails where the value is used.
     */
    private <T> T getValue(Class<T> clazz, String prop) {
        Object value = getModel().getValue(prop);
        if (DynamicObject.class.isInstance(value)) {
            DynamicObject dy = (DynamicObject) value;
            return (T) dy.getPkValue();
        }
        return (T) value;
    }

    // 获取选中的行、列 列->行
    private Map<Integer, Set<Integer>> getCurrentColRows(SpreadSelector spreadSelector) {
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        int startCol = spreadSelector.getStartCol();
        int endCol = spreadSelector.getEndCol();
        Map<Integer, Set<Integer>> colRows = new HashMap<>(4);
        for (int i = startCol; i <= endCol; i++) {
            Set<Integer> rows = colRows.computeIfAbsent(i, key -> new HashSet<>(8));
            for (int j = startRow; j <= endRow; j++) {
                rows.add(j);
            }
        }
        return colRows;
    }

    // 获取选中的Cell
    private List<CacheCell> getRealCurrentData(Map<Integer, Set<Integer>> colRows, CellDataSource cellDataSource) {
        List<CacheCell> cacheCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, Set<Integer>> entry : colRows.entrySet()) {
            Set<Integer> rows = entry.getValue();
            Integer col = entry.getKey();
            cacheCellList.addAll(rows.stream()
                    .map(row -> cellDataSource.getCell(row, col))
                    .collect(Collectors.toList())
            );
        }
        return cacheCellList;
    }

    // 校验是否可以申请核定
    private boolean checkCanApproval(List<CacheCell> realCurrentData) {
        // 校验1.是否存在汇总列
        Optional<CacheCell> first = realCurrentData.stream()
                .filter(CacheCell::isSummary)
                .findFirst();
        // Approval is refused for a selection with a summary cell, for data not belonging to the
        // reporting org, and for subjects or periods that checkFormulaAndSummary rejects. Each
        // refusal shows a tip.
        if (first.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中数据中的存在汇总列，请确认。", "ReportPlanSumPlugin_18", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        IReportDataManagerV2 manager = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        CacheCellMeta meta = getCellDataSource().getMeta();
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // The template must have an org dimension.
        TemplateDim templateDimOrg = allTemplateDim.stream()
                .filter(td -> td.getDimType() == DimensionType.ORG)
                .findFirst().get();
        // 维度行列位置
        DimLocation location = templateDimOrg.getLocation();
        DynamicObject sumReportOrg = (DynamicObject) this.getModel().getValue("reportorg");
        // 当前行列上维度值
        List<ReportCalcVal> currRowDimValList = meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // 校验2.组织是不是汇总主体
        switch (location) {
            case PAGE:
                // A page org must be the reporting org; otherwise the tip names the first page org
                // member.
                List<ReportCalcVal> currPageDimValList = meta.getPageCalcValList();
                // 校验页维的组织是否为汇总编报主体
                Set<Object> orgMemberIds = currPageDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).map(ReportCalcVal::getValue).collect(Collectors.toSet());
                if (!orgMemberIds.contains(sumReportOrg.getPkValue())) {
                    FundPlanSystem system = manager.getSystem();
                    List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList();
                    Object next = orgMemberIds.iterator().next();
                    DimMember dimMember = allDimMemberList.stream().filter(dm -> Objects.equals(next, dm.getId())).findFirst().get();
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，当前页面维【%s】不是汇总编报主体，请切换页面维到汇总编报主体再进行金额核定", "ReportPlanSumPlugin_19", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
                break;
            case COL:
                List<ReportCalcVal> colOrgDimList = currColDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).collect(Collectors.toList());
                // Each column in a value's span maps to that value's org member; for example, org
                // 7 at column 4 with span 2 covers columns 4 and 5. A selected cell in a column
                // without an org value fails the check.
                Map<Integer, Object> colOrgMap = new HashMap<>(colOrgDimList.size());
                for (ReportCalcVal src : colOrgDimList) {
                    int col = src.getCol();
                    for (int i = col; i < col + src.getColSpan(); i++) {
                        colOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int col = cacheCell.getCol();
                    Object memberId = colOrgMap.get(col);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择列维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_20", "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
            case ROW:
                List<ReportCalcVal> rowOrgDimList = currRowDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), templateDimOrg.getDimensionId())).collect(Collectors.toList());
                // Same mapping, but over rows, when the org is a row dimension.
                Map<Integer, Object> rowOrgMap = new HashMap<>(rowOrgDimList.size());
                for (ReportCalcVal src : rowOrgDimList) {
                    int row = src.getRow();
                    for (int i = row; i < row + src.getRowSpan(); i++) {
                        rowOrgMap.put(i, src.getValue());
                    }
                }
                for (CacheCell cacheCell : realCurrentData) {
                    int row = cacheCell.getRow();
                    Object memberId = rowOrgMap.get(row);
                    if (!Objects.equals(memberId, sumReportOrg.getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持对汇总编报主体的数据进行核定，请选择行维为汇总编报主体【%s】的数据进行金额核定", "ReportPlanSumPlugin_21", "tmc-fpm-formplugin", new Object[]{sumReportOrg.getString("name")}));
                        return false;
                    }
                }
                break;
        }
        return checkFormulaAndSummary(manager, reportTemplate, currRowDimValList, currColDimValList, realCurrentData);
    }

    /**
     * 校验 选中数据的科目为汇总或表达式
     */
    private boolean checkFormulaAndSummary(IReportDataManagerV2 manager, ReportTemplate reportTemplate, List<ReportCalcVal> currRowDimValList, List<ReportCalcVal> currColDimValList, List<CacheCell> realCurrentData) {
        // Detail templates, and templates without account settings, pass without further checks.
        TemplateType templateType = reportTemplate.getTemplateType();
        if (templateType == TemplateType.DETAIL) {
            return true;
        }
        List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
        if (EmptyUtil.isEmpty(accountSettings)) {
            return true;
        }
        Map<Long, ReportInputType> inputTypeMap = new HashMap<>(32);
        // Flattens the account-settings tree into a map from subject id to input type.
        getAllFormulaAndSummarySubject(inputTypeMap, accountSettings, null);
        // 从当前选中维值获取科目维
        TemplateDim templateDimSubject = reportTemplate.getRowDimList().stream()
                .filter(td -> td.getDimType() == DimensionType.SUBJECTS)
                .findFirst().get();
        // Rows map to subject ids here, and columns map to period ids below, through their spans.
        // The template needs a subject row dimension and a period column dimension.
        List<ReportCalcVal> subjectDimList = currRowDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimSubject.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> rowSubjectMap = new HashMap<>(subjectDimList.size());
        for (ReportCalcVal src : subjectDimList) {
            int row = src.getRow();
            for (int i = row; i < row + src.getRowSpan(); i++) {
                rowSubjectMap.put(i, src.getValue());
            }
        }
        TemplateDim templateDimPeriod = reportTemplate.getColDimList().stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .findFirst().get();
        List<ReportCalcVal> periodDimList = currColDimValList.stream().filter(cr -> Objects.equals(cr.getDimensionId(), templateDimPeriod.getDimensionId())).collect(Collectors.toList());
        Map<Integer, Object> colPeriodMap = new HashMap<>(periodDimList.size());
        for (ReportCalcVal src : periodDimList) {
            int col = src.getCol();
            for (int i = col; i < col + src.getColSpan(); i++) {
                colPeriodMap.put(i, src.getValue());
            }
        }
        FundPlanSystem system = manager.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, DimMember> subjectMemberMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // Subjects whose period direction is BEGINNING may be approved only in the earliest
        // current period by start date.
        Set<Long> beginOfTermMemberSet = dimension.getAllDimMemberList()
                .stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        Report report = getReport();
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (CacheCell cacheCell : realCurrentData) {
            int row = cacheCell.getRow();
            Object subjectId = rowSubjectMap.get(row);
            DimMember dimMember = subjectMemberMap.get(subjectId);
            if (EmptyUtil.isNoEmpty(beginOfTermMemberSet) && beginOfTermMemberSet.contains(subjectId)) {
                // 是否是第一期期间
                Object periodId = colPeriodMap.get(cacheCell.getCol());
                if (!Objects.equals(periodId, firstPeriodMember.getId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为非第一个期间的期初科目，不能进行金额核定", "ReportPlanSumPlugin_22", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
            }
            ReportInputType reportInputType = inputTypeMap.get(subjectId);
            if (EmptyUtil.isNoEmpty(reportInputType)) {
                // Summary and formula subjects are refused, and detail-input subjects must be
                // approved on their sub table.
                if (reportInputType == ReportInputType.SUMMARY || reportInputType == ReportInputType.FORMULA) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】为汇总项或公式项，不能进行金额核定", "ReportPlanSumPlugin_23", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                } else if (reportInputType == ReportInputType.DETAIL_INPUT) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的数据科目【%s】明细填报，请切换到对应子表再进行金额核定", "ReportPlanSumPlugin_24", "tmc-fpm-formplugin", new Object[]{dimMember.getName()}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the settings tree depth first. With no predicate nothing is skipped, and a skipped
     * node's children are skipped with it. A subject seen twice keeps the last input type.
     */
    private void getAllFormulaAndSummarySubject(Map<Long, ReportInputType> inputTypeMap, List<TemplateAccountSetting> accountSettings, Predicate<ReportInputType> predicate) {
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        if (predicate == null) {
            predicate = t -> false;
        }
        for (TemplateAccountSetting as : accountSettings) {
            ReportInputType inputType = as.getInputType();
            if (EmptyUtil.isNoEmpty(predicate) && EmptyUtil.isNoEmpty(inputType) && predicate.test(inputType)) {
                continue;
            }
            inputTypeMap.put(as.getAccountMemId(), inputType);
            List<TemplateAccountSetting> children = as.getChildren();
            this.getAllFormulaAndSummarySubject(inputTypeMap, children, predicate);
        }
    }

    /**
     * Each cell whose data id is a list becomes one sorted, comma-joined string, so [30, 12] gives
     * 12,30. Other data ids are ignored, and equal groups collapse into one entry in the set.
     */
    private Set<String> getReportIdStrSet(List<CacheCell> realCurrentData) {
        Set<String> reportDataIdSet = new HashSet<>(16);
        for (CacheCell cacheCell : realCurrentData) {
            Object dataId = cacheCell.getDataId();
            if (List.class.isInstance(dataId)) {
                List<Long> dataIdList = (List<Long>) dataId;
                String reportDataIdStr = dataIdList.stream().sorted(Comparator.comparing(Long::longValue)).map(String::valueOf).collect(Collectors.joining(","));
                reportDataIdSet.add(reportDataIdStr);
            }
        }
        return reportDataIdSet;
    }

    /**
     * 创建封装好的规则校验对象
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(IReportVerifyController verifyController, boolean commit) {
        DynamicObject dataEntity = getModel().getDataEntity();
        String managerJson = this.getCache().get("sumplanbill_reportdata_manager_cache");
        return ReportRuleCheckHelper.initRuleCheckDTOForSumPlan(Collections.singletonList(dataEntity), verifyController, managerJson, Boolean.FALSE, commit);
    }

    /**
     * 处理规则校验展示信息
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
            OperationResult operationResult = args.getOperationResult();
            if (!StringUtils.isEmpty(operationResult.getMessage())) {
                this.showSuccessMessage(operationResult.getMessage());
                return;
            }
            InteractionContext interactionContext = operationResult.getInteractionContext();
            if (null == interactionContext) {
                return;
            }
            Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
            if (CollectionUtils.isEmpty(customShowParameter)) {
                return;
            }
            customShowParameter.put("fromCommit", String.valueOf(false));
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_reportrulechecknotify");
            parameter.getCustomParams().putAll(customShowParameter);
            this.getView().showForm(parameter);
    }

    /**
     * Template cards, whose selected report id is empty or 0, use the empty rows cached at render
     * time; report cards ask the cell data source.
     */
    private List<Integer> getEmptyValRows() {

        String reportId = getReportId();
        List<Integer> rows = new ArrayList<>();
        if (EmptyUtil.isEmpty(reportId) || "0".equals(reportId)) {
			List<Integer> emptyRows = FpmPageCacheHelper.getCacheDatas(getView(), "emptyRows", Integer.class);
			if (EmptyUtil.isNoEmpty(emptyRows)) {
				rows.addAll(emptyRows);
			}
		} else {
            rows.addAll(getCellDataSource().getAllEmptyValRows());
        }
        return rows;
    }

    /**
     * Opens the lower-level record report for the selected cells once checkSelectedDataBeforeQuery
     * passes. Header ids, display options, the currency range, the serialized template and the
     * selected row and column members are passed as custom parameters.
     */
    public void querySubReportRecord(SpreadEvent event) {
        SpreadSelector selectedCell = getSpreadSelector();
        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(selectedCell);
        if (currentColRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格。", "ReportPlanSumPlugin_7", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        CellDataSource cellDS = getCellDataSource();
        CacheCellMeta meta = cellDS.getMeta();
        if (!checkSelectedDataBeforeQuery(meta)) {
            return;
        }

        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_plansumsubreport");

        DynamicObject reportOrgDy = (DynamicObject)this.getModel().getValue("reportorg");
        DynamicObject reportPeriodDy = (DynamicObject)this.getModel().getValue("reportperiod");
        String caption = String.format(ResManager.loadKDString("联查下级记录：%1$s（%2$s）", "ReportPlanSumPlugin_13", "tmc-fpm-formplugin", new Object[0]), reportOrgDy.getString("name"), reportPeriodDy.getString("name"));
        showParameter.setCaption(caption);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        showParameter.setCustomParam("pageDimMemberIds", getPageDimMemberIds());
        showParameter.setCustomParam("bodysys", dataEntity.getDynamicObject("bodysys").getPkValue());
        showParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        showParameter.setCustomParam("reportorg", dataEntity.getDynamicObject("reportorg").getPkValue());
        showParameter.setCustomParam("reportperiod", dataEntity.getDynamicObject("reportperiod").getPkValue());
        showParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        showParameter.setCustomParam("innerstatus", this.getModel().getDataEntity().getString("innerstatus"));
        showParameter.setCustomParam("showlimit", this.getModel().getValue("showlimit"));
        // Only the first original report id is passed.
        showParameter.setCustomParam("originalreportids", Long.valueOf(this.getModel().getDataEntity().getString("originalreportids").split(",")[0]));
        showParameter.setCustomParam("reportSumRecordId", this.getModel().getDataEntity().getLong("id"));
        //币种换算表信息
        DynamicObject exRateTableDy = (DynamicObject)this.getView().getModel().getValue("exratetable");
        Optional.ofNullable(exRateTableDy).ifPresent(dy -> {
            showParameter.setCustomParam("exratetable", exRateTableDy.getPkValue());
        });
        //换算日期
        Date exchangeRateDate = (Date)this.getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(dy -> {
            showParameter.setCustomParam("exchangeratedate", exchangeRateDate);
        });
        // 行列选中信息
        List<Map<Long, ReportCalcVal>> selectedRowDimList = this.getSelectedDim4SubReport(meta, true, showParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = this.getSelectedDim4SubReport(meta, false, showParameter);
        showParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        showParameter.setCustomParam("selectedColDimList", selectedColDimList);


        DynamicObject reportType = dataEntity.getDynamicObject("reporttype");
        String detailReportType = reportType.getString("orgreporttype");
        boolean containDetailReportType = EmptyUtil.isNoEmpty(detailReportType.trim());
        showParameter.setCustomParam("containdetailreporttype", containDetailReportType);

        // 报表整表币种
        DynamicObjectCollection currencyRangeList = dataEntity.getDynamicObjectCollection("currencyrange");
        List<Long> currencyRangePkList =
                currencyRangeList.stream().map(currency -> (Long) currency.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        showParameter.setCustomParam("currencyrange",currencyRangePkList);

        IReportDataManagerV2 managerFromCache = getOrCreateReportController().getManagerFromCache();
        ReportTemplate reportTemplate = managerFromCache.getReportTemplate();

        showParameter.setCustomParam("hideDimIds", new ArrayList(0));
        showParameter.setCustomParam("sumReportTemplateJson", FpmSerializeUtil.serialize(reportTemplate));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens execution records for the selected cells once checkSelectedDataBeforeLinkSearch
     * passes, sending org and period as one-element lists.
     */
    public void linkSearchExecRecord(SpreadEvent event) {
        if (!checkSelectedDataBeforeLinkSearch()) return;
        FormShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("fpm_linkexecrecord");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        showParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysys").getPkValue());
        showParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        showParameter.setCustomParam("org", Collections.singletonList(dataEntity.getDynamicObject("reportorg").getPkValue()));
        showParameter.setCustomParam("period", Collections.singletonList(dataEntity.getDynamicObject("reportperiod").getPkValue()));
        showParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        List<Map<Long, ReportCalcVal>> selectedRowDimList = this.getSelectedDim4SubReport(getCellDS().getMeta(), true, showParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = this.getSelectedDim4SubReport(getCellDS().getMeta(), false, showParameter);
        showParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        showParameter.setCustomParam("selectedColDimList", selectedColDimList);
        showParameter.setCustomParam("pageDimMemberIds", this.getPageDimMemberIds());
        // originalreportids is comma separated and only the first id is used, as in
        // refreshSpreadJsButton.
        showParameter.setCustomParam("reportId", Long.valueOf(dataEntity.getString("originalreportids").split(",")[0]));

        this.getView().showForm(showParameter);
    }

    /**
     * 联查收支计划采集
     */
    public void linkSearchInOutCollect(SpreadEvent event) {
        if (!checkSelectedDataBeforeLinkSearchInOutCollect()) {
            return;
        }

        List<Long> inOutCollectBillPks = getSourceIdsBySelectedDimCombination();
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19","tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // 校验采集单是否存在
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", "in", inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // The selected positions are written to reportcell before the panel opens.
        setReportCellLabel();
        // 侧滑面板显示
        this.getView().setVisible(Boolean.TRUE, "flexpanelap10");
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                .formId("fpm_inoutcollect")
                .searchFormNumber("fpm_inoutcollect")
                .listFormId("bos_list")
                .searchIds(new ArrayList<>(inOutCollectBillPks))
                .listForm("fpm_inoutcollect")
                .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                .linkSearch(true)
                .extendFunction(formShowParameter -> {
                    // The list opens inside flexpanelap19 at full height. Closing it calls back
                    // with closeInOutCollectPanel, which hides flexpanelap10.
                    formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    formShowParameter.getOpenStyle().setTargetKey("flexpanelap19");
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                    // 设置页面高度
                    StyleCss css =
                            Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss()).orElseGet(() -> new StyleCss());
                    css.setHeight("100%");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                    return null;
                }).build())
        );
    }

    private boolean checkSelectedDataBeforeQuery(CacheCellMeta meta) {
        // Allows a query only when all of these hold: the selection reaches the data block, is not
        // wholly inside the row-header area or a reference-period column range, touches no total
        // column or subtotal row, and covers at most 10 data rows.
        SpreadSelector spreadSelector = getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        int dataBlockStartCol = meta.getColOffSet();
        int dataBlockEndCol = meta.getMaxCol();
        int dataBlockStartRow = meta.getRowOffSet();
        int dataBlockEndRow = meta.getMaxRow();

        // The selection lies entirely left of or above the data block, or starts beyond its end.
        boolean inDimBlock = selectedEndCol < dataBlockStartCol || selectedEndRow < dataBlockStartRow;
        boolean outBlock = selectedStartCol > dataBlockEndCol || selectedStartRow > dataBlockEndRow;
        if (inDimBlock || outBlock) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // 不可选择【参考期间】单元格（参考期间下面的数值单元格落到数值区，在此排除掉）
        LinkedList<int[]> nonSelectedColIntervalList = new LinkedList<>();
        // Intervals are half-open: the column-header area is [0, colOffSet), and each reference
        // header is [startCol, col + colSpan). They are sorted by start, longer first on ties, and
        // overlapping ones merge. For example, colOffSet 2 and a reference at column 5 with span 2
        // give [0, 2) and [5, 7); selecting columns 5 to 6 is refused, but 4 to 6 is not.
        nonSelectedColIntervalList.add(new int[] {0, meta.getColOffSet()});
        List<int[]> referenceColDimIdxList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).filter(ReportCalcVal::isReferenceCell)
                .map(colDim -> new int[] {colDim.getStartCol(), colDim.getCol() + colDim.getColSpan()})
                .sorted((colDim1, colDim2) -> {
                    if (colDim1[0] == colDim2[0]) return colDim2[1] - colDim1[1];
                    return colDim1[0] - colDim2[0];
                }).collect(Collectors.toList());
        if (CollectionUtil.isNotEmpty(referenceColDimIdxList)) {
            for (int[] curr: referenceColDimIdxList) {
                int[] last = nonSelectedColIntervalList.get(nonSelectedColIntervalList.size() - 1);
                if (curr[0] <= last[1]) {
                    last[1] = Math.max(curr[1], last[1]);
                } else {
                    nonSelectedColIntervalList.add(curr);
                }
            }
        }
        for (int[] interval: nonSelectedColIntervalList) {
            if (selectedStartCol >= interval[0] && selectedEndCol + 1 <= interval[1]) {
                getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
        }

        // 不可选择【合计】列
        Predicate<ReportCalcValTreeNode> totalColPredicate = (treeNode) ->
                Objects.isNull(treeNode.getCalcVal().getValue()) && treeNode.getCalcVal().isSummary() &&
                Objects.equals(treeNode.getCalcVal().getDimensionId(), 0L);
        // A total column is a summary header value with no member and dimension id 0; a subtotal
        // row is any summary value with no member.
        boolean nonInTotalCol = validateSelectRowOrColValid(DimLocation.COL, meta.getColDimTree().getRoot(), Collections.singletonList(totalColPredicate));
        if (!nonInTotalCol) {
            getView().showErrorNotification(ResManager.loadKDString("【合计】列不支持“查询下级填报记录”，请确认。", "ReportPlanSumPlugin_14", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // 不可选择【小计】行
        Predicate<ReportCalcValTreeNode> subTotalRowPredicate =
                (treeNode) -> Objects.isNull(treeNode.getCalcVal().getValue()) && treeNode.getCalcVal().isSummary();
        boolean excludeSubTotalRow = validateSelectRowOrColValid(DimLocation.ROW, meta.getRowDimTree().getRoot(), Collections.singletonList(subTotalRowPredicate));
        if (!excludeSubTotalRow) {
            getView().showErrorNotification(ResManager.loadKDString("请选择非参考期间下及非小计行的数值单元格进行查询。", "ReportPlanSumPlugin_11", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        // Rows are counted from the start of the data block. With data starting at row 3, a
        // selection of rows 1 to 14 counts as 12 rows and is refused.
        if (selectedStartRow >= dataBlockStartRow && selectedEndRow - selectedStartRow + 1 > 10) {
            getView().showErrorNotification(ResManager.loadKDString("请确认查询范围，最多可选择10行计划额度。", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }
        if (selectedStartRow < dataBlockStartRow && selectedEndRow - dataBlockStartRow + 1 > 10) {
            getView().showErrorNotification(ResManager.loadKDString("请确认查询范围，最多可选择10行计划额度。", "ReportPlanSumPlugin_12", "tmc-fpm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

  /**
   * Walks the header tree level by level and collects, for each level, the members of the values
   * the selection overlaps, keyed by member id; reference values and their subtrees are skipped. A
   * level hit only on a summary takes all members under the parent of that level's first node. A
   * dimension met on two levels sets containDetailReportType.
   */
  private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(
      CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {

    SpreadSelector spreadSelector = this.getSpreadSelector();
    LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
    Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
    Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
    boolean containDetailReportType = false;
    Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
    int selStart = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
    int selEnd = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
    if (isRowDim) {
      queue.addAll(meta.getRowDimTree().getRoot().getChildren());
    } else {
      queue.addAll(meta.getColDimTree().getRoot().getChildren());
    }
    while (!queue.isEmpty()) {
      int size = queue.size();
      Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
      Boolean includeSum = Boolean.FALSE;
      // Parent of the first node in this level, used when only a summary is hit.
      ReportCalcValTreeNode parentNode = queue.peek().getParent();
      for (int i = 0; i < size; i++) {

        ReportCalcValTreeNode curr = queue.poll();
        int valStart = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
        int valEnd = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
        if (selEnd >= valStart && selStart <= valEnd) {
          if (!curr.getCalcVal().isReferenceCell()) {
            if (!CollectionUtils.isEmpty(curr.getChildren())) {
              queue.addAll(curr.getChildren());
            }
            if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
              includeSum = Boolean.TRUE;
            } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
              dimMemberMap.putIfAbsent(
                  (Long) curr.getCalcVal().getValue(), curr.getCalcVal());
            }
          }
        }
      }
      if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
        dimMemberMap = parentNode.getChildren().stream()
            .filter(node -> !node.getCalcVal().isReferenceCell())
            .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
            .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(),
                val -> val.getCalcVal()));
      }

      if (CollectionUtils.isEmpty(dimMemberMap)) {
        continue;
      }
      Long dimensionId = dimMemberMap
          .values()
          .stream()
          .findAny()
          .get().getDimensionId();
      // selectedDimIdxMap counts, for each dimension, how many levels were added after it; a
      // repeated dimension adds no new level.
      if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
        containDetailReportType = true;
      } else {
        selectedDimNodeList.add(dimMemberMap);
        selectedDimIdxMap.forEach((k, v) -> {
          Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
        });
        selectedDimIdxMap.put(dimensionId, 0);
      }
      dimIncludeSumMap.put(dimensionId, includeSum);
    }
    // Merged into any map already on the parameter, so the row and column passes add up to one
    // map.
    Map<Long, Boolean> existDimIncludeSumMap =
        (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
    if(Objects.isNull(existDimIncludeSumMap)) {
      formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
    } else {
      existDimIncludeSumMap.putAll(dimIncludeSumMap);
      formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
    }
    if (!isRowDim) {
      formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
    }
    return selectedDimNodeList;
  }


  /**
   * Breadth-first over the header tree. It returns false once a level holds an overlapped,
   * non-reference node that matches any predicate; reference nodes and their subtrees are not
   * searched.
   */
  private boolean validateSelectRowOrColValid(DimLocation location, ReportCalcValTreeNode root,
      List<Predicate<ReportCalcValTreeNode>> filterList) {

    SpreadSelector spreadSelector = this.getSpreadSelector();
    Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
    int selStart =
        location == DimLocation.ROW ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
    int selEnd = location == DimLocation.ROW ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
    queue.addAll(root.getChildren());

    while (!queue.isEmpty()) {
      int size = queue.size();
      boolean result = true;
      for (int i = 0; i < size; i++) {

        ReportCalcValTreeNode curr = queue.poll();
        int valStart =
            location == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
        int valEnd =
            location == DimLocation.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();

        if (selEnd >= valStart && selStart <= valEnd) {
          if (!curr.getCalcVal().isReferenceCell()) {
            if (!CollectionUtils.isEmpty(curr.getChildren())) {
              queue.addAll(curr.getChildren());
            }
            Optional<Predicate<ReportCalcValTreeNode>> nonPassFilter =
                filterList
                    .stream()
                    .filter(filter -> filter.test(curr))
                    .findAny();

            if (nonPassFilter.isPresent()) {
              result = false;
            }
          }
        }
      }
      if (!result) {
        return false;
      }
    }
    return true;
  }

  /**
   * Created on first use over this page's cache service.
   */
  private CellDataSource getCellDS() {
    cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
    return cellDS;
  }

  /**
   * 是否可进行联查执行记录(校验选中区域)
   */
  private boolean checkSelectedDataBeforeLinkSearch(){
    // Execution-record search needs the selection inside the data block, no summary cell, no
    // remark column, and at most 10 cells.
    CacheCellMeta meta = this.getCellDS().getMeta();
    SpreadSelector spreadSelector = this.getSpreadSelector();
    int selectedStartCol = spreadSelector.getStartCol();
    int selectedEndCol = spreadSelector.getEndCol();
    int selectedStartRow = spreadSelector.getStartRow();
    int selectedEndRow = spreadSelector.getEndRow();
    boolean inDataBlock = selectedStartRow >= meta.getRowOffSet() &&
            selectedEndRow <= meta.getMaxRow() &&
            selectedStartCol >= meta.getColOffSet() &&
            selectedEndCol <= meta.getMaxCol();
    //校验选中区域是否在数据区内
    if(!inDataBlock){
      this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
              "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin")));
      return false;
    }
    //获取备注列
    Optional<ReportCalcValTreeNode> remarkColNodeOpt = meta.getColDimTree().getLeafList().stream()
            .filter(calcValTreeNode -> calcValTreeNode.isRemark())
            .findAny();
    // Without a remark column, the interval [-1, -1] matches no selected column.
    int[] remarkColInterval = remarkColNodeOpt.isPresent() ? new int[]{remarkColNodeOpt.get().getCol(), remarkColNodeOpt.get().getColEnd()} : new int[]{-1,-1};
    //校验单元格是否可联查
    for(int i = selectedStartRow; i <= selectedEndRow; i++){
      for(int j = selectedStartCol; j <= selectedEndCol; j++){
        CacheCell cacheCell = this.getCellDS().getCell(i, j);
        if (cacheCell.isSummary() || (j >=remarkColInterval[0] && j <= remarkColInterval[1])) {
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，请选择“非小计”的计划额度单元格操作联查执行记录",
                    "ReportLinkExecRecordPlugin_3", "tmc-fpm-formplugin")));
            return false;
        }
      }
    }

    // 一次最多可支持选择10个单元格数值进行联查执行记录
    int selectedCellSize = (selectedEndRow - selectedStartRow + 1) * (selectedEndCol - selectedStartCol + 1);
    // For example, 2 rows by 6 columns is 12 cells and is refused.
    if(selectedCellSize > 10) {
      this.showErrMessage(Collections.singletonList(ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
              "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin")));
      return false;
    }
    return true;
  }
  
  /**
   * 将选中的单元格位置以逗号连接后写入报表单元格字段
   */
  private void setReportCellLabel(){
	// Writes the selected positions, row by row and comma-joined, to reportcell.
	SpreadSelector spreadSelector = this.getSpreadSelector();
	StringBuilder builder = new StringBuilder();  
	for(int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); ++i) {
		for(int j = spreadSelector.getStartCol() ; j <= spreadSelector.getEndCol(); ++j) {
			String pos = ExcelUtils.xy2Pos(j, i);
			builder.append(pos);
			builder.append(",");
		}
	}
	if(builder.length() > 0){
		builder.deleteCharAt(builder.length()-1);
	}
	this.getModel().setValue("reportcell", builder.toString());
  }

  private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {

    // In/out collect search needs the selection in the data block, only non-summary data cells,
    // and at most 10 cells.
    Supplier<String> tipSupplier = () -> ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
            "ReportPlanList_17", "tmc-fpm-formplugin");
    //校验是否在数据区内
    if (!validateSelectedDataInDataBlock(tipSupplier)) {
      return false;
    }

    //校验是否存在汇总单元格及备注单元格
    Predicate<CacheCell> nonSummaryAndNonRemark = cacheCell -> !cacheCell.isSummary() &&
            cacheCell.getCellDimType() == CellDimTypeEnum.DATADIMS;

    if (!validateSelectedDataCell(tipSupplier, nonSummaryAndNonRemark)) {
      return false;
    }
    tipSupplier = () -> ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
            "ReportPlanList_18", "tmc-fpm-formplugin");
    if (!validateSelectedDataCellSize(tipSupplier, 10)) {
      return false;
    }
    return true;

  }

  /**
   * Both the row range and the column range must lie within the data block.
   */
  private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    CacheCellMeta cacheCellMeta = this.getCellDS().getMeta();

    boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet()
            && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
    boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet()
            && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
    if (!(rowCover && colCover)) {
      this.showErrMessage(Collections.singletonList(tipSupplier.get()));
      return false;
    }
    return true;

  }

  /**
   * Stops at the first cell the predicate rejects and shows the tip once.
   */
  private boolean validateSelectedDataCell(Supplier<String> tipSupplier, Predicate<CacheCell> predicate) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
      for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
        CacheCell cacheCell = this.getCellDS().getCell(i, j);
        if (!predicate.test(cacheCell)) {
          this.showErrMessage(Collections.singletonList(tipSupplier.get()));
          return false;
        }
      }
    }
    return true;
  }

  private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
    SpreadSelector spreadSelector = this.getSpreadSelector();
    int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
    if (selectedCellSize > maxSelectedSize) {
      this.showErrMessage(Collections.singletonList(tipSupplier.get()));
      return false;
    }
    return true;
  }

  /**
   * Asks the report-data service for the source bill ids of the selected dimension combinations,
   * as a fixed summary-template query on the first original report. A failed result gives an empty
   * list, which the caller reports as no related data.
   */
  private List<Long> getSourceIdsBySelectedDimCombination() {
    DynamicObject dataEntity = getModel().getDataEntity(true);
    SourceIdQueryParam queryParam = new SourceIdQueryParam();
    Long systemId = dataEntity.getLong(String.join(".",
            "bodysys", "id"));
    queryParam.setSystemId(systemId);
    queryParam.setReportOrgId(dataEntity.getLong(String.join(".",
            "reportorg", "id")));
    queryParam.setReportPeriodId(dataEntity.getLong(String.join(".",
            "reportperiod", "id")));
    queryParam.setReportTypeId(dataEntity.getLong(String.join(".",
            "reporttype", "id")));
    List<String> pageDimFields = Arrays.asList("custompagemember1",
            "custompagemember2",
            "custompagemember3");
    List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(getCellDS().getMeta(),
            dataEntity, this.getSpreadSelector(), pageDimFields);
    queryParam.setReportDataList(reportDataList);
    queryParam.setTemplateUseType(TemplateUseType.SUMMARY);
    queryParam.setTemplateType(TemplateType.FIXED);
    queryParam.setReportId(Long.valueOf(dataEntity.getString("originalreportids").split(",")[0]));
    IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
    FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
    if (operateResult.isSuccess()) {
      return operateResult.getData();
    }
    return new ArrayList<>(0);
  }

}
