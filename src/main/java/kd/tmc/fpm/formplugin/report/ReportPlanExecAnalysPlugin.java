/*
 * Backs the plan execution analysis report form: it scopes the filter pickers to the chosen fund
 * plan system, turns the filter into an AnalysisHeader, and hands it to an analysis controller
 * that loads the report. The flow of a query is search, then getAnalysisHeader, then
 * loadAnalysisReport on a controller created on first use with this plugin as its view.
 * refreshBook draws a Book into the spreadsheet and records rows whose data cells are all empty,
 * plus the largest row and column, in the page cache. Cell metadata read through CellDataSource
 * lets the two drill-through actions check the spreadsheet selection, walk the row and column
 * dimension trees, and open a new tab with the selected members.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.PlanExecFormsExportImpl;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.TemplateMetricTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

import org.apache.commons.compress.utils.Sets;

/**
 * Serves both as the view handed to the analysis controller and as a search listener of the report
 * filter; registerListener subscribes it to "reportfilterap", so running the filter's search ends
 * up in search().
 */
public class ReportPlanExecAnalysPlugin extends AbstractSpreadPlugin  implements IAnalysisReportManageView, SearchListener {
    /**
     * Null until getOrCreateReportController first runs; after that the same instance is reused
     * until pageRelease releases it.
     */
    private IAnalysisReportManageController controller;
    /**
     * Built on first use by getCellDS over a page-cache service keyed by this page id; its
     * metadata describes where the loaded report's data and dimension headers sit.
     */
    private CellDataSource cellDS;
    /**
     * Preset metric type codes whose columns may be drilled into for execution records;
     * checkSelectedDataBeforeLinkSearch compares each metric member's metricpresettype against
     * this list. Arrays.asList gives a fixed-size list, so adding or removing elements throws.
     */
    public static final List<String> allowSearchMetricType =
            Arrays.asList(TemplateMetricTypeEnum.PLANAMT.getCode(),
                    TemplateMetricTypeEnum.LOCKAMT.getCode(),
                    TemplateMetricTypeEnum.ACTMAT.getCode());

    /**
     * Removes the maxrow and maxcol cache entries that refreshBook uses to keep the sheet from
     * shrinking, then releases the controller. Because release goes through
     * getOrCreateReportController, a controller is created here if no search ever ran.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(getView(), "maxcol");
        FpmPageCacheHelper.removeCache(getView(), "maxrow");
        getOrCreateReportController().release();
    }

    /**
     * Runs when the report filter searches. If the header fails validation, getAnalysisHeader has
     * already shown the message and nothing is loaded. After loading, the exchange-rate table and
     * date are read back from the header into the model, where linkSearchAnalyseReport picks them
     * up. The spreadsheet panel, export and print buttons are then shown.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header = new AnalysisHeader();
        boolean isSuccess = getAnalysisHeader(reportQueryParam,header);
        if (!isSuccess){
            return;
        }
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.PLANEXECANALYS, header);
        this.getModel().setValue("exratetable",header.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate",header.getExchangeRateDate());
        this.getView().setVisible(true, "flexpanelap", "exportexcel");
        this.getView().setVisible(true, "print");
    }

    /**
     * Registers the pickers of the fixed filter fields; pickers of the three custom member fields
     * are attached separately in handleCustomDimension.
     */
    @Override
    public void initialize() {
        super.initialize();
        initF7Widget();
    }

    /**
     * Hooks this plugin to the filter so a search reaches search(), then relabels and scopes the
     * custom member fields for whatever fund plan system the model holds.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
        handleCustomDimension();
    }

    /**
     * Dispatches toolbar operations by key; keys not listed below have no effect here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("exportexcel".equals(opKey)) {
            // Export passes null, so getAnalysisHeader reads the query parameter
            // ReportCacheManager holds for this page instead of a fresh event parameter.
            AnalysisHeader header = new AnalysisHeader();
            boolean success = getAnalysisHeader(null,header);
            if (!success){
                return;
            }
            AbsReportFormsExportExcel exportExcel = new PlanExecFormsExportImpl(header);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 reports success; item2 is passed to download on success and shown as the
            // single error message otherwise.
            if (exportResult.item1) {
                this.getView().download(exportResult.item2);
            } else {
                showErrMessage(Collections.singletonList(exportResult.item2));
            }
        } else if ("refresh".equals(opKey)) {
            // Refresh re-runs the filter search, which reaches search() through the listener
            // registered in registerListener.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        } else if ("print".equals(opKey)) {
            this.getSpreadCommandInvoker().print();
        } else if ("showemptyrow".equals(opKey)) {
            // Both show and hide act on the row list cached as "emptyRows" by the last
            // refreshBook, so they follow the last drawn report.
            controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
        } else if ("hideemptyrow".equals(opKey)) {
            controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
        }

    }

    /**
     * Sets up the toolbar and context menu without paste-all and clear-contents before any report
     * exists. It then preselects the default fund plan system stored for this app and form;
     * initBodySystem fills the dependent defaults from it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        new InitialToolbarAndRightKeyItemGenerator(null,hideItems).generatorChain(this.getSpreadCommandInvoker()).execCommand();
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(this.getView().getFormShowParameter().getAppId(),
                "fpm_planexecanalys");
        // With no stored default the system stays empty, and handleCustomDimension below hides all
        // three custom member fields.
        if (EmptyUtil.isNoEmpty(systemId))
            initBodySystem(systemId);
        handleCustomDimension();
    }

    /**
     * Reacts to filter edits; only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            // A new fund plan system clears every dependent filter because their pickers are all
            // scoped by the system; clearing the system itself returns early and leaves the other
            // fields as they were.
            case "bodysystem":
                if (newValue == null) {
                    return;
                }
                getModel().setValue("reporttype", null);
                getModel().setValue("period", null);
                getModel().setValue("org", null);
                getModel().setValue("flow", FlowEnum.NONLIMIT.getValue());
                getModel().setValue("subjects", null);
                getModel().setValue("currency", null);
                getModel().setValue("company", null);
                getModel().setValue("settlementmethod", null);
                getModel().setValue("containdetailreporttype", false);
                getModel().setValue("metricmember",null);
                // 资金计划体系值改变的时候，带出指标
                DynamicObject bodysystem = (DynamicObject) newValue;
                // Refills report type, period, report currency and metrics for the new system;
                // initBodySystem sets bodysystem again to the same id.
                initBodySystem(bodysystem.getPkValue());
                //更新自定义维度
                getModel().setValue("custommember1", null);
                getModel().setValue("custommember2", null);
                getModel().setValue("custommember3", null);
                handleCustomDimension();
                // Stores the id through DefaultModelHelper, the same helper afterCreateNewData
                // reads the preset system from.
                DefaultModelHelper.save((Long) bodysystem.getPkValue());
                break;
            case "reporttype":
                if (newValue == null) {
                    return;
                }
                DynamicObject reportType = (DynamicObject) newValue;
                // The include-detail option is enabled only when the report type has an
                // orgreporttype value. It is reset to false, and the period is cleared because the
                // period picker filters by report type and its cycle.
                String detailReportType = reportType.getString("orgreporttype");
                getView().setEnable(EmptyUtil.isNotEmpty(detailReportType), new String[]{"containdetailreporttype"});
                getModel().setValue("containdetailreporttype", Boolean.FALSE);
                getModel().setValue("period", null);
                break;
            case "flow":
                // For a specific flow, keeps only selected subjects whose fbasedataid.flow equals
                // the new flow; an empty result is stored as null, clearing the field. Example:
                // subjects A with flow in and B with flow out, switching flow to out keeps only B.
                // NONLIMIT leaves the selection untouched.
                if (!FlowEnum.NONLIMIT.getValue().equals(newValue)) {
                    DynamicObjectCollection subjectList = new DynamicObjectCollection();
                    DynamicObjectCollection subjects = (DynamicObjectCollection) (getModel().getValue("subjects"));
                    for (DynamicObject subject : subjects) {
                        if (subject.getString("fbasedataid.flow").equals(newValue)) {
                            subjectList.add(subject);
                        }
                    }
                    if (subjectList.size() < 1) {
                        subjectList = null;
                    }
                    getModel().setValue("subjects", subjectList);
                }
                break;
            case "amountunit":
                // Changing the amount unit re-runs the search at once; getAnalysisHeader reads
                // amountunit from the model, not from the filter items.
                ReportFilter control = this.getControl("reportfilterap");
                control.addSearchListener(this);
                control.search();
                break;
            case "metricmember":
                // Only warns; the metric selection is kept as chosen.
                tipSelectedInvalidMetricIfNeed((DynamicObjectCollection)newValue);
                break;
        }
    }

    /**
     * A null book shows an error and leaves the current sheet unchanged.
     */
    @Override
    public void refreshBook(Book book) {
        if (null == book) {
            String err = ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return;
        }
        // Sheet size never falls below the previous report's: the cached maximum row and column (0
        // when absent) are compared with this book's. Example: cached max row 40 and new book max
        // 25 give a 40-row range, so the previous area is re-initialized too. The cache then
        // stores 25.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(getView(), "maxcol", Integer.class)).orElse(0);

        Integer currentMaxRow = book.getSheet().getRows().stream().max(Integer::compareTo).orElse(0);
        Integer currentMaxCol = book.getSheet().getCols().stream().max(Integer::compareTo).orElse(0);

        List<Integer> maxRows = Sheet.generateIntegerNumByScope(Math.max(maxRow, currentMaxRow));
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(Math.max(maxCol, currentMaxCol));

        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        // Builds the initialization chain, then appends sheet locking and toolbar setup so they
        // follow the data write; the single execCommand call below runs the whole chain.
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows,maxCols)
                .generatorChain(this.getSpreadCommandInvoker(),book);
        // Locks "Sheet1" so the report cells cannot be edited.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));

        // The two extra context-menu entries are the analysis-report and execution-record
        // drill-throughs.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(2);
        extraMenuItems.add(ContextMenuItemsEnum.LINK_SEARCH_ANALYSE_REPORT);
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);

        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        AbsSpreadCommand initialToolBarCommand = (AbsSpreadCommand) new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems)
                .generatorChain(invoker);
        spreadCommand.appendTailCommand(initialToolBarCommand);
        spreadCommand.execCommand();

        // 缓存空值的行
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream()
                .filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.groupingBy(Cell::getRow));

        // A row is cached as empty when none of its data cells passes EmptyUtil.isNoEmpty.
        // Example: row 5 with every data cell null is cached, row 6 with one filled cell is not.
        List<Integer> rows = rowCellMap.entrySet().stream().filter(o -> o.getValue().stream().noneMatch(cell -> EmptyUtil.isNoEmpty(cell.getValue())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(this.getView(), "emptyRows", rows);
        // Stores this book's own maxima, not the merged values used above, so the next refresh
        // compares against this report only.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", currentMaxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", currentMaxCol);
    }

    /**
     * No-op in this form.
     */
    @Override
    public void refreshAnalysisBook(Book book) {

    }

    /**
     * Control key of the spreadsheet this plugin drives.
     */
    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Redraws the spreadsheet from the JSON payload the caller supplies.
     */
    @Override
    public void rebuildSpreadJs(String json) {
        this.getSpreadCommandInvoker().rebuildSpread(json);
    }

    /**
     * The form's page cache, exposed through the view interface.
     */
    @Override
    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * No-op in this form.
     */
    @Override
    public void initAnalysisTpl(ReportTemplate template) {

    }

    /**
     * Null or empty lists show nothing. One message goes to an error notification; several are
     * joined with newlines into one dialog under a generic title. Example: ["a", "b"] shows a
     * dialog whose body is "a\nb".
     */
    @Override
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                (this.getView()).showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin")
                        , errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> "")
                        , MessageTypes.Default);

            } else if (errMessageList.size() == 1) {
                (this.getView()).showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * Ignores null; any other string, even an empty one, is shown.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * Opens execution records for the selected cells in a new main tab. The selection must pass
     * checkSelectedDataBeforeLinkSearch; then the row and column dimension members under it are
     * collected and passed as custom parameters, together with system, report type and amount
     * unit.
     */
    public void linkSearchExecRecord(SpreadEvent spreadEvent) {
        if (!checkSelectedDataBeforeLinkSearch()) {
            return;
        }
        FormShowParameter formShowParameter = new ReportShowParameter();

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // System and report type come from the model's current values, not from the filter of the
        // last search.
        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysystem").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        formShowParameter.setCustomParam("amountunit", dataEntity.get("amountunit"));

        // Row walk first, then column walk; both write into the same dimIncludeSumMap parameter,
        // and the column walk also sets containdetailreporttype.
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(getCellDS().getMeta(), true, formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(getCellDS().getMeta(), false, formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        // No page dimension members are passed for this report.
        formShowParameter.setCustomParam("pageDimMemberIds", new ArrayList<>(0));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Creates the data source once per plugin instance; its getMeta may return null when no
     * metadata is cached, which checkSelectedDataBeforeLinkSearch treats as not covered.
     */
    private CellDataSource getCellDS() {
        this.cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return this.cellDS;
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * Pickers other than the fund plan system itself require a chosen system; the ones registered
     * with lambdas throw KDBizException with a prompt, which aborts the selection, while the
     * metric picker shows a tip and cancels.
     */
    private void initF7Widget() {

        IDataModel model = this.getModel();

        final String errTip1 = ResManager.loadKDString("请选择资金计划体系。", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin");
        final String errTip2 = ResManager.loadKDString("请先选择编报类型。", "FundPositionTableReportPlugin_2", "tmc-fpm-formplugin");

        // 资金计划体系过滤
        BasedataEdit bodysystemEdit = this.getControl("bodysystem");
        // Lists only systems allowed by ModelHelper's authorization filter for this app and form.
        bodysystemEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(this.getView().getFormShowParameter().getAppId(),
                    "fpm_planexecanalys");
            showParameter.getListFilterParameter().setFilter(systemAuthFilter);
            showParameter.setShowTitle(false);
        });

        // 编报类型
        BasedataEdit reportTypeEdit = this.getControl("reporttype");
        reportTypeEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }

            // Offers only report types listed in the system's applyrereportentry rows, whatever
            // their rereporttypestatus; initBodySystem, by contrast, picks only an enabled one.
            List<Object> rerporttypeids = bodysystem.getDynamicObjectCollection("applyrereportentry").stream().map(o -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", rerporttypeids);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 期间
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject reporttype = (DynamicObject) model.getValue("reporttype");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            if (reporttype == null) {
                throw new KDBizException(errTip2);
            }

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                    .and("reporttype", "=", reporttype.getPkValue());

            // Periods must match the report type's cycle, and a month-week cycle also admits
            // year-week periods. Example: cycle MONTH_WEEK gives periodtype in {MONTH_WEEK,
            // YEAR_WEEK}; any other cycle c gives {c}.
            String periodType = reporttype.getString("orgreportcycle");

            if (PeriodType.MONTH_WEEK.getNumber().equals(periodType)) {
                filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
            } else {
                filter.and("periodtype", "in", new Object[]{periodType});
            }

            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 编报主体
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");

            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Adds the organization authorization filter for this app and form, so only reporting
            // entities the user may see are listed.
            QFilter orgAuthFilter = ModelHelper.getOrgAuthWithCheckManagerFilter(this.getView().getFormShowParameter().getAppId(), "fpm_planexecanalys");
            filter.and(orgAuthFilter);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 计划科目
        BasedataEdit subjectsEdit = this.getControl("subjects");
        subjectsEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String flow = (String) model.getValue("flow");
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            // Subjects are narrowed to the chosen flow unless it is NONLIMIT, matching the pruning
            // propertyChanged does on the flow field.
            if (!FlowEnum.NONLIMIT.getValue().equals(flow)) {
                filter.and("flow", "=", flow);
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 币别
        BasedataEdit currencyEdit = this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");
            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 报告币别
        BasedataEdit reportCurrencyEdit = this.getControl("reportcurrency");
        reportCurrencyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");

            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 公司
        BasedataEdit companyEdit = this.getControl("company");
        companyEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");

            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // 结算方式
        BasedataEdit settlementmethodEdit = this.getControl("settlementmethod");
        settlementmethodEdit.addBeforeF7SelectListener((beforeF7SelectEvent) -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject bodysystem = (DynamicObject) model.getValue("bodysystem");

            if (bodysystem == null) {
                throw new KDBizException(errTip1);
            }

            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        // The metric picker uses the listener from getBeforeF7SelectListener instead of a lambda.
        MulBasedataEdit metricMember = this.getControl("metricmember");
        metricMember.addBeforeF7SelectListener(getBeforeF7SelectListener());
        // Plan version offers the effective version as its only choice.
        MulComboEdit mulComboEdit = this.getControl("plannversion");
        mulComboEdit.setComboItems(Collections.singletonList(
                new ComboItem(new LocaleString(PlanAmtVersionEnum.EFFECTIVEVERSION.getName()), PlanAmtVersionEnum.EFFECTIVEVERSION.getValue())
        ));
    }

    /**
     * Without a system, shows a tip, cancels the event and returns null. For metricmember it
     * titles the list and limits it to METRIC members of the system; any other field key gets an
     * empty filter result.
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject model = (DynamicObject) ReportPlanExecAnalysPlugin.this.getModel().getValue("bodysystem");
                if (model == null) {
                    ReportPlanExecAnalysPlugin.this.getView().showTipNotification(
                            ResManager.loadKDString("请选择资金计划体系。", "FundPositionTableReportPlugin_1", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                switch (key) {
                    case "metricmember":
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.setCaption(ResManager.loadKDString("分析指标", "TemplateManageBasePlugin_4", "tmc-fpm-formplugin"));
                        return qFilterResultBuilder().qFilter(
                                new QFilter("bodysystem", "=", model.getPkValue())
                                        .and("dimtype", "=",
                                                DimensionType.METRIC.getNumber())
                        ).build();
                    default:
                        return qFilterResultBuilder().build();
                }
            }
        };
    }

    /**
     * An id with no matching record returns without changing anything. Otherwise it sets the
     * system, shows company and settlement fields only when the system has those dimensions, and
     * picks the first enabled report type with its latest started period. It then sets the report
     * currency member and preselects the preset analysis metrics.
     */
    private void initBodySystem(Object pkValue) {
        DynamicObject bodysystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodysystem == null) {
            return;
        }
        getModel().setValue("bodysystem", bodysystem.getPkValue());

        // 查询要显示的维度项
        QFilter memberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                .and("number", "!=", DimensionType.PERIOD.getNumber());
        DynamicObjectCollection dimtypes = QueryServiceHelper.query("fpm_dimension",
                "id,number,name",
                new QFilter[]{memberFilter},
                "id");

        // 维度项控制显示
        getView().setVisible(false, new String[]{"company", "settlementmethod",});
        boolean companyVisible = false,
                settlementVisible = false;
        for (DynamicObject dimtype :
                dimtypes) {
            String number = dimtype.getString("number");

            if (DimensionType.COMPANY.getNumber().equals(number)) {
                companyVisible = true;
                continue;
            }

            if (DimensionType.SETTLEMENT_TYPE.getNumber().equals(number)) {
                settlementVisible = true;
                continue;
            }

            if (companyVisible && settlementVisible) {
                break;
            }

        }

        getView().setVisible(companyVisible, "company");
        getView().setVisible(settlementVisible, "settlementmethod");

        // First applyrereportentry row whose status is "enable"; when there is none, report type
        // and period are left as they are.
        Optional<DynamicObject> rerporttype = bodysystem.getDynamicObjectCollection("applyrereportentry").stream()
                .filter(item -> "enable".equals(item.getString("rereporttypestatus")))
                .map(item -> item.getDynamicObject("rerporttype"))
                .findFirst();

        if (rerporttype.isPresent()) {
            getModel().setValue("reporttype", rerporttype.get().getPkValue());

            // 带出期间 查询编报主体>编报类型>期间档案(默认取编报类型的编报周期的期间档案
            QFilter filter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
                    .and("reporttype", "=", rerporttype.get().getPkValue());

            // Uses equality on the cycle, so unlike the period picker a month-week cycle does not
            // pull in year-week periods.
            filter.and("periodtype", "=", rerporttype.get().getString("orgreportcycle"));

            filter.and("startdate", "<=", new Date());


            DynamicObjectCollection periodMems = QueryServiceHelper.query("fpm_member",
                    "id",
                    new QFilter[]{filter},
                    "longnumber desc"
            );

            if (periodMems != null && periodMems.size() > 0) {
                // The period field takes an array of ids here; getAnalysisHeader reads it back as
                // a collection.
                getModel().setValue("period", new Long[]{periodMems.get(0).getLong("id")});
            }
        }

        // Report currency is the system's currency member whose sourceid equals the system's
        // currency; it is set to null when no such member exists.
        QFilter qFilter = new QFilter("sourceid", "=", bodysystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodysystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map(o -> o.getLong("id")).orElseGet(() -> null));

        // The six preset metric types preselected for analysis, loaded in member-number order.
        List<String> metricTypes = Arrays.asList(
                TemplateMetricType.PLANAMT.getCode(),
                TemplateMetricType.LOCKAMT.getCode(),
                TemplateMetricType.ACTMAT.getCode(),
                TemplateMetricType.AVAILABLEAMT.getCode(),
                TemplateMetricType.EXECUTEPERCENT.getCode(),
                TemplateMetricType.DEVIATIONPERCENT.getCode()
        );

        QFilter metricFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
        metricFilter.and(new QFilter("dimtype", "=", DimensionType.METRIC.getNumber()));
        metricFilter.and(new QFilter("metricpresettype", "in", metricTypes));
        DynamicObject[] metricDOS =
                TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{metricFilter}, "number asc");
        // Ids are boxed as Long so setValue fills the multi-select metric field.
        Object[] objects = Arrays.stream(metricDOS).map(DynamicObject::getPkValue).map(Long.class::cast).toArray();

        getModel().setValue("metricmember", objects);

    }

    /**
     * Lazily creates one controller per plugin instance, passing this plugin as its view.
     */
    private IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }


    /**
     * Fills header from the filter items and returns false after showing one message when
     * validation fails; the header may then be partly filled. A null parameter means the query
     * parameter cached for this page is used. Items with null values are dropped, and for a
     * repeated property name the first value wins.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        if (Objects.isNull(reportQueryParam)){
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(getView().getPageId());
        }
        Map<String, Object> filterItemMap = reportQueryParam.getFilter().getFilterItems().stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, o -> o.getValue(), (a, b) -> a));
        DynamicObject bodysystem = (DynamicObject) filterItemMap.get("bodysystem"),
                reporttype = (DynamicObject) filterItemMap.get("reporttype");
        DynamicObjectCollection periods = (DynamicObjectCollection) filterItemMap.get("period");
        DynamicObject reportcurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        DynamicObjectCollection mainReports = (DynamicObjectCollection) filterItemMap.get("org");
        DynamicObjectCollection metricMember = (DynamicObjectCollection) filterItemMap.get("metricmember");
        // System, report type, period, report currency, reporting entity and metric are required;
        // if any is null the required-field prompt is shown.
        if (bodysystem == null || reporttype == null || periods == null || reportcurrency == null || mainReports == null || metricMember == null) {
            String err = ResManager.loadKDString("请填写必录项。", "FundPositionTableReportPlugin_3", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(err));
            return false;
        }
        List<Long> metricIds = metricMember.stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        header.setMetricIds(metricIds);
        // Internal offset state defaults to BEFOREOFFSET when the filter has none.
        String state = filterItemMap.get("internaloffsetstate") != null ? filterItemMap.get("internaloffsetstate").toString() : InternalOffsetStateType.BEFOREOFFSET.getNumber();
        header.setInternalOffsetState(state);
        header.setBodySystemId(bodysystem.getLong("id"));
        header.setReportTypeId(reporttype.getLong("id"));
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        // Unboxed directly, so the containdetailreporttype item must be present with a non-null
        // value; displaycurrency below has the same requirement.
        boolean isContainDeatilReport = (boolean) filterItemMap.get("containdetailreporttype");
        header.setContainDetailReportType(isContainDeatilReport);
        if (Objects.nonNull(mainReports)) {
            List<Long> mainReportIds = mainReports.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(mainReportIds);
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> orgAuthScope = ModelHelper.getOrgAuthScopeWithCheckManager(appId, "fpm_report");
            if (!CollectionUtils.isEmpty(orgAuthScope)){
                header.setOrg(orgAuthScope);
            }
        }
        String flow = (String) filterItemMap.get("flow");
        header.setFlow(flow);
        DynamicObjectCollection planAccts = (DynamicObjectCollection) filterItemMap.get("subjects");
        if (Objects.nonNull(planAccts)) {
            List<Long> subjectsIds = planAccts.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        //计划科目没有选择的情况下，就算是全部，也不能超过1w行数据
        int tSubjects = 1;
        if (header.getSubjects() != null && header.getSubjects().size() >= 1) {
            tSubjects = header.getSubjects().size();
        } else {
            QFilter tQFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue());
            tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
            DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject",
                    "id", new QFilter[]{tQFilter});
            if (Objects.nonNull(tSubjectIds)) {
                tSubjects = tSubjectIds.size();
            }
        }
        int queryLimit = 10000; //查询的行数限制
        if (header.getOrg().size() * tSubjects > queryLimit) {
            String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。",
                    "FundPositionTableReportPlugin_6", "tmc-fpm-formplugin");
            showErrMessage(Collections.singletonList(String.format(err, queryLimit)));
            return false;
        }
        DynamicObjectCollection currencys = (DynamicObjectCollection) filterItemMap.get("currency");
        if (Objects.nonNull(currencys)) {
            List<Long> currencyIds = currencys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        header.setReportCurrency(reportcurrency.getLong("id"));
        String planversion = (String) filterItemMap.get("plannversion");
        header.setPlannversion(planversion);

        DynamicObjectCollection companys = (DynamicObjectCollection) filterItemMap.get("company");
        if (Objects.nonNull(companys)) {
            List<Long> companyIds = companys.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        boolean displaycurrency = (boolean) filterItemMap.get("displaycurrency");
        header.setDisplaycurrency(displaycurrency);

        DynamicObjectCollection settlementmethods = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        if (Objects.nonNull(settlementmethods)) {
            List<Long> settlementmethodIds = settlementmethods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementmethodIds);
        }
        // Amount unit comes from the model's current value, not from the cached filter, so a later
        // export uses whatever unit the field shows.
        String amountunit = (String) this.getModel().getValue("amountunit");
        header.setAmountUnit(AmountUnit.getByNumber(amountunit));

        // The custom map is attached before the early return, so the header carries a map in every
        // successful case, empty when no custom member is chosen.
        Map<String, List<Long>> customMember = new HashMap<>(8);
        header.setCustomDimension(customMember);
        Object custom1 = filterItemMap.get("custommember1");
        Object custom2 = filterItemMap.get("custommember2");
        Object custom3 = filterItemMap.get("custommember3");
        if (Objects.isNull(custom1) && Objects.isNull(custom2) && Objects.isNull(custom3)) {
            return true;
        }
        // Each chosen slot adds one entry keyed by its dimension number; empty slots add nothing.
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember1"));
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember2"));
        handleCustomHeader(customMember, (DynamicObjectCollection) filterItemMap.get("custommember3"));
        return true;
    }

    /**
     * The dimension is read from the first member, and every member id of the slot is stored under
     * that dimension's number. If two slots carry the same dimension number, the later call
     * replaces the earlier list.
     */
    private void handleCustomHeader(Map<String, List<Long>> customMember, DynamicObjectCollection custom) {
        if (!CollectionUtils.isEmpty(custom)) {
            DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
            List<Long> memberIds = custom.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            customMember.put(dimension.getString("number"), memberIds);
        }
    }

    /**
     * Maps the system's custom dimensions onto custommember1, 2 and 3 in load order: each slot
     * gets the dimension's name as caption and a picker limited to enabled members of that
     * dimension, type and system. Unused slots are hidden and cleared. Example: two custom
     * dimensions show slots 1 and 2 and hide and null slot 3.
     */
    private void handleCustomDimension() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject bodysystem = (DynamicObject) this.getModel().getValue("bodysystem");
        // With no system or no custom dimension all three slots are hidden and their values are
        // left as they are.
        if (bodysystem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp,
                new QFilter[]{new QFilter("bodysystem", "=", bodysystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
        if (customDimension.length <= 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        int index = 1;
        for (DynamicObject dimension : customDimension) {
            String customName = "custommember" + index;
            String name = dimension.getString("name");
            String dimType = dimension.getString("basedata");
            Object dimId = dimension.getPkValue();
            BasedataEdit mulBasedataEdit = this.getControl(customName);
            mulBasedataEdit.setCaption(new LocaleString(name));
            // The lambda captures this dimension's id and type and the current system, so each
            // slot filters on its own dimension.
            mulBasedataEdit.addBeforeF7SelectListener((item) -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                QFilter qFilter = new QFilter("dimension", "=", dimId).and("dimtype", "=", dimType)
                        .and("bodysystem", "=", bodysystem.getPkValue())
                        .and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
            index += 1;
        }
        for (int i = index; i < 4; i++) {
            final String customName = "custommember" + i;
            this.getView().setVisible(Boolean.FALSE, new String[]{customName});
            this.getModel().setValue(customName, null);
        }

    }

    /**
     * Rows cached by refreshBook as having no data values.
     */
    private List<Integer> getEmptyValRows() {
        return FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
    }

    /**
     * True only when the selection lies inside the data area of the cell metadata, holds between 1
     * and 10 cells, and every selected column falls inside a column of an enabled plan, locked or
     * actual metric and outside any subtotal column. Each failure shows a single message and
     * returns false.
     */
    private boolean checkSelectedDataBeforeLinkSearch() {
        //判断是否选择了非指标维度的单元格
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        boolean noneExistData = Objects.isNull(cacheCellMeta);
        // Missing metadata counts as not covered; the short-circuit keeps the metadata getters
        // from being called on null.
        boolean noneCover = noneExistData || selectedStartRow < cacheCellMeta.getRowOffSet() || selectedEndRow > cacheCellMeta.getMaxRow();
        noneCover = noneCover || selectedStartCol < cacheCellMeta.getColOffSet() || selectedEndCol > cacheCellMeta.getMaxCol();
        if (noneCover) {
            showErrMessage(Collections.singletonList(
                    ResManager.loadKDString("联查失败，请选择“计划额度、预占用额度、已执行额度”基础度量下非小计的数值操作联查执行记录。",
                            "ReportLinkExecRecordPlugin_2", "tmc-fpm-formplugin")
            ));
            return false;
        }
        DynamicObject bodySystemDy = (DynamicObject) this.getModel().getValue("bodysystem");
        QFilter qFilter = new QFilter("bodysystem", "=", bodySystemDy.getPkValue())
                .and("dimtype", "=", DimensionType.METRIC.getNumber())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // Loads enabled metric members of the system and keeps ids whose preset type is in
        // allowSearchMetricType.
        DynamicObject[] metricMemberArr = TmcDataServiceHelper.load("fpm_member", String.join(",", "id", "metricpresettype"),
                qFilter.toArray());
        Set<Long> metricMemberIdSet = Arrays.stream(metricMemberArr)
                .filter(dy -> allowSearchMetricType.contains(dy.getString("metricpresettype")))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        List<ReportCalcValTreeNode> allColDimTreeNode = this.getCellDS().getMeta().getColDimTree().getRoot().getAllChildren();

        // Column spans of the allowed metric headers; a column outside all of them is rejected.
        // Example: spans 3 to 5 and 8 to 9 reject column 6 and allow column 4.
        List<int[]> metricColInterval = allColDimTreeNode.stream()
                .filter(calcValTreeNode -> metricMemberIdSet.contains(calcValTreeNode.getValue()))
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                .collect(Collectors.toList());
        IntPredicate nonAllowMetricColPredicate = col -> metricColInterval.stream().noneMatch(interval -> interval[0] <= col && col <= interval[1]);

        // Column spans of subtotal headers; a column inside any of them is rejected.
        List<int[]> summaryColInterval = allColDimTreeNode.stream()
                .filter(calcValTreeNode -> calcValTreeNode.isSummary())
                .map(calcValTreeNode -> new int[]{calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()})
                .collect(Collectors.toList());
        IntPredicate selectedSummaryColPredicate = col -> summaryColInterval.stream().anyMatch(interval -> interval[0] <= col && col <= interval[1]);

        Supplier<String> errorMsgSupplier = () -> ResManager.loadKDString("联查失败，请选择“计划额度、预占用额度、已执行额度”基础度量下非小计的数值操作联查执行记录。",
                "ReportLinkExecRecordPlugin_2", "tmc-fpm-formplugin");
        int selectedValidCellSize = 0;
        // Scans rows then columns, counting cells before checking each column, and fails at the
        // 11th cell. Example: 2 rows by 6 valid columns fail on the second row's fifth column,
        // count 11. An invalid column reached before that fails with the metric message instead.
        // Rows are checked only against the data area above.
        for (int i = selectedStartRow; i <= selectedEndRow; i++) {
            for (int j = selectedStartCol; j <= selectedEndCol; j++) {
                if (++selectedValidCellSize > 10) {
                    showErrMessage(Collections.singletonList(
                            ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                                    "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin")
                    ));
                    return false;
                }
                if (selectedSummaryColPredicate.test(j) || nonAllowMetricColPredicate.test(j)) {
                    showErrMessage(Collections.singletonList(errorMsgSupplier.get()));
                    return false;
                }
            }
        }
        // Reached only when the loops never ran, e.g. an end row or column before its start.
        if (selectedValidCellSize <= 0) {
            showErrMessage(Collections.singletonList(errorMsgSupplier.get()));
            return false;
        }
        return true;
    }


    /**
     * Breadth-first walk of the row or column dimension tree, one level per pass, against the
     * selection span b1 to b2 on that axis. At each level, non-reference nodes overlapping the
     * span are kept, their children queued, and their member ids mapped to their calc values,
     * first node winning per id. Overlap example: selection 4 to 6 overlaps a node spanning 6 to 8
     * but not one spanning 7 to 9.
     */
    private List<Map<Long, ReportCalcVal>> getSelectedDim4SubReport(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        //查询的小单元格所在大单元格由上而下排序结果
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        int b1 = isRowDim ? spreadSelector.getStartRow() : spreadSelector.getStartCol();
        int b2 = isRowDim ? spreadSelector.getEndRow() : spreadSelector.getEndCol();
        if (isRowDim) {
            queue.addAll(meta.getRowDimTree().getRoot().getChildren());
        } else {
            queue.addAll(meta.getColDimTree().getRoot().getChildren());
        }
        while (!queue.isEmpty()) {
            int size = queue.size();
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            Boolean includeSum = Boolean.FALSE;
            // Parent of the first node in this level, used below when the level hit only subtotal
            // nodes.
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                if (b2 >= a1 && b1 <= a2 && !curr.getCalcVal().isReferenceCell()) {
                    if (!CollectionUtils.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }
                    // A subtotal node has no member value; it marks the level as including the
                    // subtotal instead of adding an id.
                    if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                        includeSum = Boolean.TRUE;
                    } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                        dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                    }
                }
            }
            // If the level hit only subtotals, every valued, non-reference child of that parent is
            // taken instead, so selecting a subtotal stands for all members it sums.
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), val -> val.getCalcVal()));
            }

            // Levels that matched nothing add no entry and record no subtotal flag.
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                continue;
            }
            // The dimension is read from any member of the level. A dimension already seen at an
            // earlier level is not added again but sets containDetailReportType.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                containDetailReportType = true;
            } else {
                // New dimensions are appended to the list; selectedDimIdxMap is only consulted
                // here as a record of which dimensions were seen.
                selectedDimNodeList.add(dimMemberMap);
                //已记录维度的位置依次后移
                selectedDimIdxMap.forEach((k, v) -> {
                    Integer integer = selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1);
                });
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // Recorded per dimension, so a deeper level of the same dimension overwrites the flag
            // of an earlier level.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        //各维度成员是否包含小计
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        if (Objects.isNull(existDimIncludeSumMap)) {
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        // Only the column walk publishes containdetailreporttype; the flag computed during the row
        // walk is dropped.
        if (!isRowDim) {
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

    /**
     * Collects ids of the selected metric members, skipping entries without a base data object,
     * and shows a tip when TemplateInfoHelper reports that a calculated metric lacks its base
     * factor metrics.
     */
    private void tipSelectedInvalidMetricIfNeed(DynamicObjectCollection selectedMetricMemberDyColl) {
        List<Long> metricMemberIds = selectedMetricMemberDyColl.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        boolean nonExistBaseMetricTypeIfAnalyseMetricNeed = TemplateInfoHelper.nonExistBaseMetricTypeIfAnalyseMetricNeed(metricMemberIds);
        if (nonExistBaseMetricTypeIfAnalyseMetricNeed) {
            getView().showTipNotification(
                    ResManager.loadKDString("分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                            "ReportLinkExecRecordPlugin_4", "tmc-fpm-formplugin")
            );
        }
    }

    /**
     * Opens the multidimensional analysis for a one-row selection in a new tab. The selection must
     * be non-empty and inside the data rows, and each selected column must belong to a chosen
     * plan, locked or actual metric. The reporting entity found in that row names the tab and is
     * passed as org.
     */
    public void linkSearchAnalyseReport(SpreadEvent spreadEvent) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // The map is only tested for emptiness; it is empty exactly when the end column comes
        // before the start column.
        Map<Integer, Set<Integer>> currentColRows = getCurrentColRows(spreadSelector);
        if (currentColRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格。", "ReportPlanSumPlugin_7", "tmc-fpm-formplugin"));
            return;
        }

        Map<String, Object> filterItemMap = loadFilterItemMapCache();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        // The helper returns true when the selection is not covered, which is what the variable
        // name says.
        boolean noneCover = isCoverBaseMetrics(filterItemMap, cacheCellMeta, colDimAllMemberList);

        if (noneCover) {
            String tips = ResManager.loadKDString("查询失败，请选择含“计划额度、预占用额度、已执行额度”基础度量在内的非小计的数值操作多维查询分析。",
                    "ReportLinkExecRecordPlugin_5", "tmc-fpm-formplugin");
            this.getView().showTipNotification(tips);
            return;
        }
        //只允许选择1行查询
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();
        if (selectedEndRow - selectedStartRow > 0) {
            String tips = ResManager.loadKDString("请选择同一行的连续单元格进行查询分析。", "ReportLinkExecRecordPlugin_6", "tmc-fpm-formplugin");
            this.getView().showTipNotification(tips);
            return;
        }
        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkanalysereport");

        //过滤条件中的编报主体成员，按成员ID映射
        DynamicObjectCollection reportOrgColl = (DynamicObjectCollection) this.getModel().getValue("org");
        Map<Long, DynamicObject> reportOrgMap = reportOrgColl.stream()
                .map(i -> i.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (a, b) -> a));

        //编报主体成员的维度ID
        Long dimId = reportOrgColl.get(0).getDynamicObject("fbasedataid").getLong("dimension.id");
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getSelectedDim4SubReport(getCellDS().getMeta(), true, formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getSelectedDim4SubReport(getCellDS().getMeta(), false, formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        formShowParameter.setCustomParam("filterDimMemberIds", getFilterDimMemberIds());
        // Keeps the selected row members of the entity dimension; the first one must be an entity
        // present in reportOrgMap, since its name builds the tab caption.
        List<Long> dimValList = selectedRowDimList.stream().map(Map::values)
                .flatMap(Collection::stream)
                .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                .map(obj -> (Long) obj.getValue())
                .collect(Collectors.toList());
        DynamicObject targetOrg = reportOrgMap.get(dimValList.get(0));
        String caption = String.format(ResManager.loadKDString("查询分析-%1$s", "ReportPlanSummaryPlugin_3", "tmc-fpm-formplugin"), targetOrg.getString("name"));
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("org", dimValList);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysystem").getPkValue());
        formShowParameter.setCustomParam("reporttype", dataEntity.getDynamicObject("reporttype").getPkValue());
        DynamicObjectCollection periodColl = dataEntity.getDynamicObjectCollection("period");
        List<Long> periodList = periodColl.stream().map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        formShowParameter.setCustomParam("period", periodList);
        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));

        // Exchange-rate table and date, written to the model by search(), are forwarded only when
        // set.
        DynamicObject exRateTableDy = (DynamicObject) this.getView().getModel().getValue("exratetable");
        Optional.ofNullable(exRateTableDy).ifPresent(dy -> formShowParameter.setCustomParam("exratetable", exRateTableDy.getPkValue()));
        Date exchangeRateDate = (Date) this.getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(date -> formShowParameter.setCustomParam("exchangeratedate", exchangeRateDate));

        // Replaces the containdetailreporttype value the column walk put on the parameter with the
        // filter's value from the last search.
        boolean containDetailReportType = (boolean) filterItemMap.get("containdetailreporttype");
        formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("reportcurrency");
        formShowParameter.setCustomParam("reportcurrency", currencyObj.getPkValue());
        boolean displayCurrency = (boolean) this.getModel().getValue("displaycurrency");
        formShowParameter.setCustomParam("distinctcurrency", displayCurrency);

        DynamicObjectCollection metricMember = (DynamicObjectCollection) this.getModel().getValue("metricmember");
        List<Long> metricIds = metricMember.stream().map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        // Metric ids are passed as an Object array rather than a list.
        formShowParameter.setCustomParam("metric", metricIds.toArray());

        String innerOffsetStatus = (String) this.getModel().getValue("internaloffsetstate");
        formShowParameter.setCustomParam("internaloffsetstate", innerOffsetStatus);
        // Fixed to effective plans, audited bills, and this report type as the parent.
        formShowParameter.setCustomParam("planstatus", ReportPlanStatusEnum.EFFECTIVE.getValue());
        formShowParameter.setCustomParam("billstatus", BillStatusEnum.AUDITED.getCode());
        formShowParameter.setCustomParam("parenttype", AnalysisReportType.PLANEXECANALYS.getNumber());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取页面过滤条件中各维度下选择的成员id，按维度ID分组
     */
    private Map<Long, List<Long>> getFilterDimMemberIds() {
        // Merged with putAll in field order, so when two fields yield the same dimension id the
        // later field's list replaces the earlier one; fields with no selection add nothing.
        Map<Long, List<Long>> result = new HashMap<>(8);
        //编报主体成员id
        Map<Long, List<Long>> orgMap = getMultiBaseMemberId("org");
        result.putAll(orgMap);
        //计划科目成员id
        Map<Long, List<Long>> subjectMap = getMultiBaseMemberId("subjects");
        result.putAll(subjectMap);
        //币别成员id
        Map<Long, List<Long>> currencyMap = getMultiBaseMemberId("currency");
        result.putAll(currencyMap);
        //公司
        Map<Long, List<Long>> companyMap = getMultiBaseMemberId("company");
        result.putAll(companyMap);
        //结算方式
        Map<Long, List<Long>> settleMap = getMultiBaseMemberId("settlementmethod");
        result.putAll(settleMap);

        Map<Long, List<Long>> customOneMap = getMultiBaseMemberId("custommember1");
        Map<Long, List<Long>> customTwoMap = getMultiBaseMemberId("custommember2");
        Map<Long, List<Long>> customThreeMap = getMultiBaseMemberId("custommember3");
        result.putAll(customOneMap);
        result.putAll(customTwoMap);
        result.putAll(customThreeMap);
        return result;
    }

    /**
     * mul类型成员选择，赋值到Map中，分好多个维度。
     */
    private Map<Long, List<Long>> getMultiBaseMemberId(String colName) {
        // Groups each selected member's id under its dimension.id; a null or empty selection gives
        // an empty map. Example: members 11 and 12 of dimension 5 and 21 of dimension 6 give {5:
        // [11, 12], 6: [21]}.
        DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(colName);
        if (CollectionUtils.isEmpty(memberColl)) {
            return new HashMap<>(1);
        }
        return memberColl.stream()
                .map(i -> i.getDynamicObject("fbasedataid"))
                .collect(Collectors.groupingBy(i -> i.getLong("dimension.id"), Collectors.mapping(i -> i.getLong("id"), Collectors.toList())));
    }

    /**
     * 获取当前Spread选中区域内每列对应的行号集合
     */
    private Map<Integer, Set<Integer>> getCurrentColRows(SpreadSelector spreadSelector) {
        // Maps each column in the selection to the full selected row range. Example: rows 3 to 4
        // and columns 2 to 3 give {2: {3, 4}, 3: {3, 4}}.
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

    /**
     * Builds the same map as getAnalysisHeader from the query parameter cached for this page: null
     * values dropped, first value kept for a repeated property name.
     */
    private Map<String, Object> loadFilterItemMapCache() {
        ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(getView().getPageId());
        return reportQueryParam.getFilter().getFilterItems().stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
    }

    /**
     * Returns true when the selection is not covered: rows outside the cached data rows, or any
     * selected column outside the columns of metrics from the last search's filter whose preset
     * type is plan, locked or actual. Unlike checkSelectedDataBeforeLinkSearch, neither subtotal
     * columns nor the cell count are checked here.
     */
    private boolean isCoverBaseMetrics(Map<String, Object> filterItemMap, CacheCellMeta cacheCellMeta, List<ReportCalcValTreeNode> colDimAllMemberList) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();
        // 分析指标的基础度量类型和ID缓存
        Set<String> metricTypeSet = Sets.newHashSet(
                TemplateMetricType.PLANAMT.getCode(),
                TemplateMetricType.LOCKAMT.getCode(),
                TemplateMetricType.ACTMAT.getCode()
        );

        Set<Long> metricIdSet = ((DynamicObjectCollection) filterItemMap.get("metricmember")).stream()
                .filter(dy -> metricTypeSet.contains(dy.getString("metricpresettype")))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        //在选择的列维度中包含以上这几个基础度量
        Set<Integer> metricColSet = new HashSet<>(2, 1);
        // Adds every column spanned by a qualifying metric header. Example: a metric spanning
        // columns 4 to 6 adds {4, 5, 6}, so a selection of columns 5 to 7 fails on column 7.
        colDimAllMemberList.stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter(calcVal -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                .filter(calcVal -> metricIdSet.contains(calcVal.getValue()))
                .forEach(calcVal ->
                        IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol())
                                .forEach(metricColSet::add)
                );

        // Row bounds run from the metadata's row offset to its max row; columns are judged only by
        // metricColSet.
        boolean noneCover = selectedStartRow < cacheCellMeta.getRowOffSet() || selectedEndRow > cacheCellMeta.getMaxRow();
        noneCover = noneCover || IntStream.rangeClosed(selectedStartCol, selectedEndCol).anyMatch(col -> !metricColSet.contains(col));
        return noneCover;
    }

}
