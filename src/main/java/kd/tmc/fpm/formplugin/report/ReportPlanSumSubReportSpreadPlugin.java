/*
 * Backs a spreadsheet sub-report opened from a summarized plan report, whose page passes the body
 * system, report organization, selected members, hidden dimensions and currency range as custom
 * parameters. afterCreateNewData turns those into filter fields, records in the page cache which
 * dimension type, id, location and level each field carries, then fires the filter's search.
 * search turns the filter values and that mapping into an AnalysisHeader for the controller, which
 * is given this plugin as its view; refreshBook renders a book into the sheet. The same cache
 * entries narrow the F7 pickers, and the lazily built cell data source backs the empty-row toggles
 * and the link search to in/out collection bills.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.export.excel.impl.SumSubReportFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.SumPlanSubReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 汇总计划子报表SPREAD插件
 */
public class ReportPlanSumSubReportSpreadPlugin extends AbstractSpreadPlugin implements BeforeF7SelectListener, SearchListener, IAnalysisReportManageView {

    /**
     * Built on first use by getOrCreateReportController with this plugin as its view; it is null
     * until then, so read it only through that method.
     */
    private IAnalysisReportManageController controller;

    /**
     * Cell metadata and values of the rendered report, read from the page-scoped cache; null until
     * getCellDS creates it, then reused for empty-row toggles, selection checks and
     * dimension-combination lookup.
     */
    private CellDataSource cellDS;

    /**
     * Key of the spreadsheet control on this form that the spread commands act on.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Hands a serialized spread definition straight to the command invoker, which rebuilds the
     * widget from it.
     */
    public void rebuildSpreadJs(String json) {
        getSpreadCommandInvoker().rebuildSpread(json);
    }


    /**
     * Lazily creates the controller once per plugin instance; later calls return the same object.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * Registers the F7 and search listeners right after the base setup, so they are attached
     * before afterCreateNewData issues the first search.
     */
    @Override
    public void initialize() {
        super.initialize();
        initialRegisterListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Fills the filter panel from the opening page's custom parameters and then runs the first
     * search. When the form has no parent page id or no custom parameters it returns early,
     * leaving the filters empty and issuing no search.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter.getParentPageId()) || Objects.isNull(formShowParameter.getCustomParams())
                || formShowParameter.getCustomParams().size() < 1) {
            return;
        }
        // The body system value is written to the bodysys field, which later reaches
        // getAnalysisHeader as a filter item.
        getModel().setValue("bodysys", formShowParameter.getCustomParam("bodysys"));
        // The main member field always carries the organization dimension; caching its type under
        // the field key lets beforeF7Select limit its picker to the report organization subtree.
        BasedataEdit currPageDimField = (BasedataEdit) this.getControl("main_dim_member");
        currPageDimField.setCaption(new LocaleString(DimsionEnums.ORG.getName()));
        this.getPageCache().put("main_dim_member", DimsionEnums.ORG.getNumber());
        // Page cache values are strings, so the period id is stored in its string form.
        this.getPageCache().put("reportperiod", formShowParameter.getCustomParam("reportperiod").toString());
        // Each initialiser hides its group of fields, fills the ones that have values and writes
        // the field-to-dimension entries that beforeF7Select and getAnalysisHeader read, so they
        // must run before the search issued at the end of this method.
        this.initialPageDimFilter();
        this.initialRowDimFilter();
        this.initialColDimFilter();
        this.initialHideDimFilter();
        // These two values are only cached here; the Excel export copies the whole page cache, so
        // anything stored under these keys travels with it.
        this.getPageCache().put("showlimit", formShowParameter.getCustomParam("showlimit").toString());
        this.getPageCache().put("dimIncludeSumMap", JSON.toJSONString(formShowParameter.getCustomParam("dimIncludeSumMap")));
        String amountUnit = (String) formShowParameter.getCustomParam("amountunit");
        this.getModel().setValue("amountunit", amountUnit);
        // Exchange-rate table and date are optional; the fields stay untouched when the parent
        // does not pass them.
        Optional.ofNullable(formShowParameter.getCustomParam("exratetable"))
                .ifPresent(id -> this.getModel().setValue("exratetable", id));
        Optional.ofNullable(formShowParameter.getCustomParam("exchangeratedate"))
                .ifPresent(exchangeRateDate -> this.getModel().setValue("exchangeratedate", exchangeRateDate));
        // Panel that hosts the embedded in/out collection list; hidden until
        // linkSearchInOutCollect opens it, and hidden again by closedCallBack.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
        // The context menu gets the link-search entry while paste-all and clear-contents are
        // hidden; the command chain is built and run at once.
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHINOUTCOLLECT);
        // 隐藏粘贴全部、清除内容菜单
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems).generatorChain(this.getSpreadCommandInvoker());
        spreadCommand.execCommand();
        // Cached as a JSON array; beforeF7Select reads the same list straight from the show
        // parameters for currency pickers.
        List<Long> reportPlanSumCurrencyRangePkList =
                (List<Long>) this.getView().getFormShowParameter().getCustomParam("currencyrange");
        this.getPageCache().put("currencyrange", JSON.toJSONString(reportPlanSumCurrencyRangePkList));
        // Triggers search(SearchEvent) through the listener registered in initialize.
        ReportFilter control = (ReportFilter) this.getControl("reportfilterap");
        control.search();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Maps each filter field to the dimension location used to narrow its picker. Main and general
     * filter fields pass null, which applies only the type-specific limits (organization subtree,
     * currency range) and never the column-only ones; fields not listed keep the default picker
     * filter.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            // 初始化动态维度F7过滤
            case "main_dim_member":
            case "filter_01":
            case "filter_02":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, null);
                break;
            // 初始化页面纬度成员F7过滤
            case "custompagemember1":
            case "custompagemember2":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.PAGE);
                break;
            // 初始化行纬度成员F7过滤
            case "filter_row_01":
            case "filter_row_02":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.ROW);
                break;
            // 初始化列纬度成员F7过滤
            case "filter_col_01":
            case "filter_col_02":
            case "filter_col_03":
                this.initMultipleListFilterVal4F7Select(beforeF7SelectEvent, DimLocation.COL);
                break;
            default:
                break;
        }

    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The action id matches the CloseCallBack set in linkSearchInOutCollect, so closing the
        // embedded list hides its host panel again.
        super.closedCallBack(event);
        switch (event.getActionId()) {
            case "closeInOutCollectPanel":
                this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
                break;
            default:
                break;
        }

    }

    /**
     * 右键菜单-关联查询收支采集单
     */
    public void linkSearchInOutCollect(SpreadEvent spreadEvent) {
        // 校验所选数据
        if (!this.checkSelectedDataBeforeLinkSearchInOutCollect()) {
            // Validation has already shown the reason, so nothing else is reported here.
            return;
        }
        // 获取所选区域对应维度组合联查收支采集单
        List<Long> inOutCollectBillPks = this.getSourceIdsBySelectedDimCombination();
        if (CollectionUtils.isEmpty(inOutCollectBillPks)) {
            this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "ReportPlanList_19", "tmc-fpm-formplugin"));
            return;
        }
        // 校验当前联查的收支采集单数据是否已不存在
        boolean billExistFlag = TmcDataServiceHelper.exists("fpm_inoutcollect", new QFilter("id", "in", inOutCollectBillPks).toArray());
        if (!billExistFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("对应收支计划池采集单已不存在，请确认。", "ReportPlanList_20", "tmc-fpm-formplugin"));
            return;
        }

        // Selected cell positions are written to the reportcell field before the panel is shown.
        setReportCellLabel();
        this.getView().setVisible(Boolean.TRUE, "flexpanelap4");
        // The extend function makes the list open in-container in flexpanelap7, registers the
        // close callback handled by closedCallBack and stretches the list to full height.
        this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(
                LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                        .formId("fpm_inoutcollect").searchFormNumber("fpm_inoutcollect")
                        .listFormId("bos_list").searchIds(new ArrayList<>(inOutCollectBillPks))
                        .listForm("fpm_inoutcollect").linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_IN_OUT_COLLECT)
                        .linkSearch(true).extendFunction(formShowParameter -> {
                            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                            formShowParameter.getOpenStyle().setTargetKey("flexpanelap7");
                            formShowParameter.setCloseCallBack(new CloseCallBack(this, "closeInOutCollectPanel"));
                            // An inline style already present on the open style is kept and only
                            // its height changed; a new one is created otherwise.
                            StyleCss styleCss = Optional.ofNullable(formShowParameter.getOpenStyle().getInlineStyleCss())
                                    .orElseGet(StyleCss::new);
                            styleCss.setHeight("100%");
                            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                            return null;
                        }).build()
        ));
    }


    /**
     * F7过滤项定制
     *
     * @param beforeF7SelectEvent
     * @param dimLocation         维度位置，页面、行、列，为null则是全部纬度过滤
     */
    private void initMultipleListFilterVal4F7Select(final BeforeF7SelectEvent beforeF7SelectEvent, DimLocation dimLocation) {
        // Builds the F7 list filter for a dimension-member field. The base filter takes the
        // dimension type cached under the field key, the body system from the show parameters and
        // enabled members only; a cached dimension id narrows it to one dimension. Type and
        // location then add at most one member restriction: organization subtree, currency range,
        // original report periods for column periods, or the summary template's column member
        // scope for other column dimensions. The result replaces the list filter of the picker
        // being opened.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Written by the initialisers, and by afterCreateNewData for main_dim_member.
        String dimType = this.getPageCache().get(fieldKey);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long systemId = (Long) formShowParameter.getCustomParam("bodysys");
        // The same custom parameter afterCreateNewData copied into the bodysys field.
        QFilter qFilter = new QFilter("bodysystem", QCP.equals, systemId)
                .and("dimtype", QCP.equals, dimType)
                .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());

        // 过滤字段若不在pageCache中，没有dimid的保存，按默认逻辑
        String dimIdStr = this.getPageCache().get(String.format("sumplan:subreport:prop:dimid:%s", fieldKey));
        // Fields with no cached dimension id, such as main_dim_member, are not narrowed to a
        // single dimension.
        Long dimId = StringUtils.isNotEmpty(dimIdStr) ? Long.valueOf(dimIdStr) : null;
        if (Objects.nonNull(dimId)) {
            qFilter.and("dimension", QCP.equals, dimId);
        }
        DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimType);
        // Organization members are limited to the summary report organization and its enabled
        // descendants, whatever the field's location.
        if (DimsionEnums.ORG == dimEnum) {
            // 仅限当前汇总报表组织及其下级组织
            Long sumPlanOrgId = (Long) formShowParameter.getCustomParam("reportorg");
            List<Long> validOrgIds = this.getSumPlanOrgAllMember(systemId, sumPlanOrgId);
            // The id list always holds the root organization, even when it has no descendants.
            qFilter.and("id", QCP.in, validOrgIds);
        } else if (DimsionEnums.CURRENCY == dimEnum) {
            List<Long> reportPlanSumCurrencyRangePkList =
                    (List<Long>) formShowParameter.getCustomParam("currencyrange");
            // Currency pickers offer only the currency range passed by the parent.
            qFilter.and("id", QCP.in, reportPlanSumCurrencyRangePkList);
        } else if (DimsionEnums.PERIOD == dimEnum && DimLocation.COL == dimLocation) {
            // 列上维度，期间成员仅限汇总计划原报表期间
            List<Long> originalReportPeriodIds = this.getSumPlanOriginalReportPeriodIds();
            qFilter.and("id", QCP.in, originalReportPeriodIds);
        } else if (DimLocation.COL == dimLocation) {
            // 其余维度若为列上维度，成员仅限汇总模板列定义的成员范围
            String jsonStr = (String) formShowParameter.getCustomParam("sumReportTemplateJson");
            // Needs both the template JSON and a cached dimension id; if either is missing the
            // column field keeps the base filter. Example: template column dimensions with ids 7
            // and 9 and a dimId of 9 yield the flattened member scopes of the id-9 entries only.
            if (StringUtils.isNotEmpty(jsonStr) && Objects.nonNull(dimId)) {
                ReportTemplate reportTemplate = FpmSerializeUtil.deserialize(jsonStr, ReportTemplate.class);
                List<Long> colTplDimMemberScope = reportTemplate.getColDimList().stream()
                        .filter(tpl -> Objects.equals(tpl.getDimensionId(), dimId))
                        .map(TemplateDim::getMemberScope)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                qFilter.and("id", QCP.in, colTplDimMemberScope);
            }
        }
        // The picker's show parameter is cast to a list parameter, so these fields must open as
        // list F7s.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Renders a book; a null book shows a tip and leaves the sheet as it is. The row and column
     * extents recorded by the previous call, 0 on the first, are expanded into index lists and
     * handed with the book to the initialization generator; a lock of Sheet1 is appended as the
     * chain's tail so it runs after initialization.
     */
    public void refreshBook(Book book) {
        if (null == book) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0",
                            "tmc-fpm-formplugin"));
            return;
        }
        int maxRow = Optional
                .ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class))
                .orElse(0);
        int maxCol = Optional
                .ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class))
                .orElse(0);
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Records this book's largest row and column for the next call; the get() calls require
        // the sheet to have at least one row and one column.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    public void refreshAnalysisBook(Book book) {

    }

    /**
     * Page id of this view; it also keys the page-scoped cache services used for the cell data and
     * the export.
     */
    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate reportTemplate) {

    }

    /**
     * Validates the filters into a header and loads the report. On failure getAnalysisHeader has
     * already shown its message, and the empty-row and print buttons are hidden.
     */
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        boolean success = this.getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        if (!success) {
            this.getView().setVisible(Boolean.FALSE, "hideemptyrow", "bar_print");
            return;
        }
        // Buttons and the report panel are shown only after a successful header build.
        this.getView().setVisible(Boolean.TRUE, "hideemptyrow", "bar_print");
        this.getOrCreateReportController().loadSumPlanSubReport(tAnalysisHeader);
        this.getView().setVisible(true, "flexpanelap");
    }

    @Override
    public void pageRelease(EventObject e) {
        // Drops the extents stored by refreshBook so they do not outlive the page.
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
    }

    /**
     * A null or empty list shows nothing; one message becomes an error notification; two or more
     * go into one message box under a shared title, joined by newlines, so ["a", "b"] is shown as
     * "a\nb".
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin")
                        , errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message is ignored.
     */
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }

    /**
     * 操作执行后调用
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after the base handling; only the empty-row toggles, export and print operations
        // are handled, every other key falls through.
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "hideemptyrow":
                // Both toggles pass the same all-empty row list from the cell data source; only
                // the flag differs, false hides the rows and true shows them.
                this.controlEmptyRow(false, this.getSpreadCommandInvoker(), this.getCellDS().getAllEmptyValRows());
                break;
            case "showemptyrow":
                this.controlEmptyRow(true, this.getSpreadCommandInvoker(), this.getCellDS().getAllEmptyValRows());
                break;
            case "exportexcel":
                // 导出Excel
                AnalysisHeader header = new AnalysisHeader();
                // A null query parameter makes getAnalysisHeader use the query parameter cached
                // for this page, so the export applies the same filters and validations as search;
                // a failure has already shown its message.
                boolean success = this.getAnalysisHeader(null, header);
                if (!success) {
                    return;
                }
                // Every current page cache entry is copied into a cache service keyed by the same
                // page id before the exporter reads it.
                IFpmPageCacheService cacheService = new FpmPageCacheService(this.getPageCache().getPageId());
                this.getCache().getAll().forEach((k, v) -> cacheService.put(k, v));
                SumSubReportFormsExportImpl exportExcel = new SumSubReportFormsExportImpl(header, cacheService);
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // On success item2 is handed to download; otherwise it holds the message shown as
                // an error.
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "print":
                // 打印
                this.getSpreadCommandInvoker().print();
                break;
            default:
                break;
        }
    }


    /**
     * 注册F7以及查询过滤面板的监听
     */
    private void initialRegisterListener() {
        // Attaches this plugin as the F7 listener of every field in the filter list and as the
        // search listener of the report filter; each listed field must be a basedata edit.
        for (String prop : SumPlanSubReportProp.DIM_MEMBER_FILTER_FIELD_LIST) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(prop);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        ReportFilter custFilterCont = (ReportFilter) this.getControl("reportfilterap");
        custFilterCont.addSearchListener(this);
    }

    /**
     * 根据汇总计划页面维度成员值，设置动态维度（有值的字段放前面，其余隐藏）
     */
    private void initialPageDimFilter() {
        // Fills the page dimension fields from the member ids passed by the parent. All page
        // fields are first hidden and made optional; then left walks the member ids and right the
        // fields, skipping organization and metric members without using a field. Example: ids
        // [org, currency, custom] with two fields put currency in custompagemember1 and custom in
        // custompagemember2. The loop ends when either list runs out, so extra members are
        // dropped; the parameter must be present.
        for (String customPageMemberField : SumPlanSubReportProp.customPageMemberFieldList) {
            this.getView().setVisible(Boolean.FALSE, customPageMemberField);
            ((FieldEdit) this.getView().getControl(customPageMemberField)).setMustInput(false);
        }

        List<Long> pageDimMemberIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pageDimMemberIds");
        int left = 0;
        int right = 0;
        while (left < pageDimMemberIds.size() && right < SumPlanSubReportProp.customPageMemberFieldList.size()) {
            DynamicObject dimMemberDy = TmcDataServiceHelper.loadSingleFromCache(pageDimMemberIds.get(left), "fpm_member",
                    String.join(",", "id", "dimtype", "dimension.id"));
            String dimType = dimMemberDy.getString("dimtype");
            DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
            // 默认过滤掉组织、指标
            if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                left++;
                continue;
            }
            String prop = SumPlanSubReportProp.customPageMemberFieldList.get(right);
            // A filled page field is shown and made mandatory; getAnalysisHeader enforces this by
            // checking each page field whose dimension type is cached.
            this.getModel().setValue(prop, pageDimMemberIds.get(left));
            this.getView().setVisible(Boolean.TRUE, prop);
            ((FieldEdit) this.getView().getControl(prop)).setMustInput(true);
            Long dimId = dimMemberDy.getLong("dimension.id");
            BasedataEdit currPageDimField = (BasedataEdit) this.getControl(prop);
            currPageDimField.setCaption(new LocaleString(this.getCaption(dimTypeEnum, dimId)));
            // pagecache中存储过滤字段对应的维度类别
            this.getPageCache().put(prop, dimTypeEnum.getNumber());
            this.getPageCache().put(String.format("sumplan:subreport:prop:dimid:%s", prop),
                    String.valueOf(dimId));
            this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), prop);
            this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimId),
                    DimLocation.PAGE.toString());
            left++;
            right++;
        }
    }

    /**
     * 仅关联子报表，根据前一层数据区域值，设置行维度；若行维度没有值，隐藏
     */
    private void initialRowDimFilter() {
        // Fills up to two row fields from the members selected in the parent's row area. Each list
        // element is a map keyed by member id strings; one key decides the dimension and all keys
        // become the field's values. Organization and metric entries are skipped without using a
        // level, and the level recorded per dimension runs 1 to 2 in field order.
        this.getView().setVisible(Boolean.FALSE, "filter_row_01", "filter_row_02");
        List<Map<String, JSONObject>> selectedRowDimList =
                (List<Map<String, JSONObject>>) this.getView().getFormShowParameter().getCustomParam("selectedRowDimList");
        if (CollectionUtils.isNotEmpty(selectedRowDimList)) {
            int idx = 1;
            for (Map<String, JSONObject> rowDimValMap : selectedRowDimList) {
                // findAny takes any key, and its dimension is used for the whole map.
                String pkValStr = rowDimValMap.keySet().stream().findAny().get();
                DynamicObject dimMemberDy = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(pkValStr), "fpm_member",
                        String.join(",", "id", "dimtype", "dimension.id"));
                String dimType = dimMemberDy.getString("dimtype");
                DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
                // 默认过滤掉组织、指标
                if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                    continue;
                }
                // The limit is checked after the skip, so the loop stops at the first usable entry
                // once both fields are taken.
                if (idx > 2){
                    break;
                }
                String fieldKey = String.format("filter_row_0%s", idx);
                // Every key of the map is converted to a Long id and set as the field's
                // multi-value.
                this.getModel().setValue(fieldKey, rowDimValMap.keySet().stream().map(Long::valueOf).toArray());
                this.getView().setVisible(Boolean.TRUE, fieldKey);
                Long dimId = dimMemberDy.getLong("dimension.id");
                BasedataEdit filterDim = (BasedataEdit) this.getControl(fieldKey);
                filterDim.setCaption(new LocaleString(this.getCaption(dimTypeEnum, dimId)));
                // pagecache中存储过滤字段对应的维度类别
                this.getPageCache().put(fieldKey, dimTypeEnum.getNumber());
                this.getPageCache().put(String.format("sumplan:subreport:prop:dimid:%s", fieldKey),
                        String.valueOf(dimId));
                this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), fieldKey);
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimId),
                        DimLocation.ROW.toString());
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", dimId),
                        String.valueOf(idx));
                idx++;
            }
            // Highest row level assigned: with three usable entries the loop breaks at idx 3 and 2
            // is stored; with none usable, 0. An empty or missing list leaves the key unset.
            this.getPageCache().put("sumplan:subreport:dim:max:level",
                    String.valueOf(idx - 1));
        }
    }

    /**
     * 仅关联子报表，根据前一层数据区域值，设置列维度；若列维度无值，隐藏
     */
    private void initialColDimFilter() {
        // Same scheme as the row fields with up to three column fields. Afterwards, if no filter
        // field is mapped to the metric dimension, the system's enabled metric dimension is
        // recorded as a column dimension at the next level after the filled fields, so two filled
        // fields give it level 3.
        this.getView().setVisible(Boolean.FALSE, "filter_col_01", "filter_col_02", "filter_col_03");
        List<Map<String, JSONObject>> selectedColDimList =
                (List<Map<String, JSONObject>>) this.getView().getFormShowParameter().getCustomParam("selectedColDimList");
        if (CollectionUtils.isNotEmpty(selectedColDimList)) {
            int idx = 1;
            for (Map<String, JSONObject> colDimValMap : selectedColDimList) {
                String pkValStr = colDimValMap.keySet().stream().findAny().get();
                DynamicObject dimMemberDy = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(pkValStr), "fpm_member",
                        String.join(",", "id", "dimtype", "dimension.id"));
                String dimType = dimMemberDy.getString("dimtype");
                DimsionEnums dimTypeEnum = DimsionEnums.getDimsionByNumber(dimType);
                // 默认过滤掉组织、指标
                if (DimsionEnums.ORG == dimTypeEnum || DimsionEnums.METRIC == dimTypeEnum) {
                    continue;
                }
                if (idx > 3){
                    break;
                }
                String fieldKey = String.format("filter_col_0%s", idx);
                this.getModel().setValue(fieldKey, colDimValMap.keySet().stream().map(Long::valueOf).toArray());
                this.getView().setVisible(Boolean.TRUE, fieldKey);
                Long dimId = dimMemberDy.getLong("dimension.id");
                BasedataEdit filterDim = (BasedataEdit) this.getControl(fieldKey);
                filterDim.setCaption(new LocaleString(this.getCaption(dimTypeEnum, dimId)));
                // pagecache中存储过滤字段对应的维度类别
                this.getPageCache().put(fieldKey, dimTypeEnum.getNumber());
                this.getPageCache().put(String.format("sumplan:subreport:prop:dimid:%s", fieldKey),
                        String.valueOf(dimId));
                this.pageCacheMapDim2Field(dimTypeEnum.getNumber(), fieldKey);
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", dimId),
                        DimLocation.COL.toString());
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", dimId),
                        String.valueOf(idx));
                idx++;
            }
            // Reads the type-to-field entry written by pageCacheMapDim2Field; this branch runs
            // only when the selected column list is non-empty.
            if (Objects.isNull(this.getPageCache().get(DimsionEnums.METRIC.getNumber()))) {
                // 指标维度未映射过滤字段时，将指标维度记为列上的下一层级
                Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysys");
                QFilter qFilter = new QFilter("bodysystem", QCP.equals, systemId)
                        .and("basedata", QCP.equals, DimsionEnums.METRIC.getNumber())
                        .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
                // The metric dimension is found by its basedata type within the body system, and
                // only its id is read.
                DynamicObject metricDimDy = QueryServiceHelper.queryOne("fpm_dimension", "id", qFilter.toArray());
                Long metricDimId = metricDimDy.getLong("id");
                this.getPageCache().put(String.format("sumplan:subreport:dim:location:%s", metricDimId),
                        DimLocation.COL.toString());
                this.getPageCache().put(String.format("sumplan:subreport:dim:level:%s", metricDimId),
                        String.valueOf(idx));
            }
        }
    }

    /**
     * 根据隐藏维度，设置隐藏维度过滤字段（有值的放前面，其余隐藏）
     */
    private void initialHideDimFilter() {
        // Shows one hidden-dimension field per hidden dimension id, in order, up to the number of
        // fields; extra ids are ignored. These fields get no value and stay optional; the caption
        // comes from the dimension name and the cached type from its basedata column. No location
        // or level is cached for them.
        for (String otherDimField : SumPlanSubReportProp.HIDE_DIM_FILTER_FIELD_LIST) {
            this.getView().setVisible(Boolean.FALSE, otherDimField);
            ((FieldEdit) this.getView().getControl(otherDimField)).setMustInput(false);
        }

        List<Long> hideDimIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("hideDimIds");
        if (CollectionUtils.isNotEmpty(hideDimIds)) {
            for (int idx = 0; idx < hideDimIds.size(); idx++) {
                if (idx >= SumPlanSubReportProp.HIDE_DIM_FILTER_FIELD_LIST.size()) {
                    break;
                }
                String prop = SumPlanSubReportProp.HIDE_DIM_FILTER_FIELD_LIST.get(idx);
                this.getView().setVisible(Boolean.TRUE, prop);
                Long dimId = hideDimIds.get(idx);
                DynamicObject dimDy = TmcDataServiceHelper.loadSingleFromCache(dimId, "fpm_dimension",
                        String.join(",", "name", "basedata"));
                BasedataEdit filterDim = (BasedataEdit) this.getControl(prop);
                filterDim.setCaption(new LocaleString(dimDy.getString("name")));
                String dimType = dimDy.getString("basedata");
                // pagecache中存储过滤字段对应的维度类别
                this.getPageCache().put(prop, dimType);
                this.getPageCache().put(String.format("sumplan:subreport:prop:dimid:%s", prop),
                        String.valueOf(dimId));
                this.pageCacheMapDim2Field(dimType, prop);
            }
        }
    }

    /**
     * 获取报表查询参数
     *
     * @param reportQueryParam 查询参数
     * @param tAnalysisHeader  报表头数据
     * @return true 通过 不通过直接弹出异常
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader tAnalysisHeader) {
        // 获取过滤项
        if (Objects.isNull(reportQueryParam)) {
            // Export passes null, so the query parameter the report cache holds for this page id
            // is used instead.
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Fills the header from filter values, show parameters and the cached field mapping, and
        // returns false after showing a message when a filled page field is empty or the estimated
        // row count exceeds 10000. Filter items with null values are dropped, and for a repeated
        // property name the first value wins.
        List<FilterItemInfo> tFilterItems = reportQueryParam.getFilter().getFilterItems();
        Map<String, Object> tFilterItemMap = tFilterItems.stream()
                .filter(v -> v.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
        // 控件存在且不能为空用来判断动态维度必录
        for (String pageDimField : SumPlanSubReportProp.customPageMemberFieldList) {
            // Only page fields that initialPageDimFilter filled have a cached type, so hidden page
            // fields are not required.
            String pageDimType = this.getPageCache().get(pageDimField);
            if (EmptyUtil.isEmpty(pageDimType)){
                continue;
            }
            if (Objects.isNull(tFilterItemMap.get(pageDimField))) {
                this.showErrMessage(Collections.singletonList(ResManager.loadKDString("请填写必录项。",
                        "ReportPlanSummaryPlugin_2", "tmc-fpm-formplugin")));
                return false;
            }
        }
        // 体系
        DynamicObject bodySystemDy = (DynamicObject) tFilterItemMap.get("bodysys");
        // bodysys must be present in the filter values as a basedata object.
        Long systemId = bodySystemDy.getLong("id");
        tAnalysisHeader.setBodySystemId(systemId);
        // 报表组织（页面维度成员）
        List<Long> reportOrgIds = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, "main_dim_member");
        // No selected organizations yields an empty list, which counts as one in the row estimate
        // below.
        reportOrgIds = CollectionUtils.isEmpty(reportOrgIds) ? new ArrayList<>(0) : reportOrgIds;
        tAnalysisHeader.setOrg(reportOrgIds);
        // 汇总计划报表组织
        tAnalysisHeader.setSumReportOrg((Long) this.getView().getFormShowParameter().getCustomParam("reportorg"));
        // 预计查询数据量，为组织数*全部行纬度值
        int queryDataSize = EmptyUtil.isEmpty(reportOrgIds)? 1: reportOrgIds.size();
        List<String> customRowDimFields = Arrays.asList("filter_row_01", "filter_row_02");
        List<DimsionEnums> errMsgParamList = new ArrayList<>(4);
        errMsgParamList.add(DimsionEnums.ORG);
        for (String rowDimField : customRowDimFields) {
            String rowDimType = this.getPageCache().get(rowDimField);
            if (EmptyUtil.isEmpty(rowDimType)) {
                continue;
            }
            DimsionEnums rowDimEnum = DimsionEnums.getDimsionByNumber(rowDimType);
            errMsgParamList.add(rowDimEnum);
            List<Long> rowDimFieldValues = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, rowDimField);
            if (EmptyUtil.isEmpty(rowDimFieldValues)) {
                // This count is not filtered by enablement or dimension id; an empty result leaves
                // the estimate unchanged.
                QFilter qFilter = new QFilter("bodysystem", QCP.equals, bodySystemDy.getPkValue())
                        .and("dimtype", QCP.equals, rowDimType);
                DynamicObjectCollection rowDimMemberColl =
                        QueryServiceHelper.query(rowDimEnum.getMetadata(), "id", qFilter.toArray());
                queryDataSize = EmptyUtil.isEmpty(rowDimMemberColl) ? queryDataSize : queryDataSize * rowDimMemberColl.size();
            } else {
                queryDataSize *= rowDimFieldValues.size();
            }
        }
        // The message names organization plus each mapped row dimension type, joined by '*' for
        // the product and by '、' inside quotes for the list of filters to narrow.
        if (queryDataSize > 10000) {
            String errMsgParam1 = errMsgParamList.stream().map(DimsionEnums::getName).collect(Collectors.joining("*"));
            String errMsgParam2 = errMsgParamList.stream().map(DimsionEnums::getName).collect(Collectors.joining("、", "“", "”"));
            String errorMsg = String.format(ResManager.loadKDString("所需查询数据量行数（%1$s成员数不可大于%2$s行）；" +
                            "请检查%3$s过滤条件，减少需查询的维度成员范围。",
                    "ReportPlanSumSubReportSpreadPlugin_0", "tmc-fpm-formplugin"), errMsgParam1, 10000, errMsgParam2);
            this.showErrMessage(Collections.singletonList(errorMsg));
            return false;
        }
        // 维度类型
        String dimType = (String) tFilterItemMap.get("dimtype");
        tAnalysisHeader.setDimType(dimType);
        // 报表类型
        Long reportTypePk = (Long) this.getView().getFormShowParameter().getCustomParam("reporttype");
        tAnalysisHeader.setReportTypeId(reportTypePk);
        // 计划金额版本为生效版本
        tAnalysisHeader.setPlannversion(PlanAmtVersionEnum.EFFECTIVEVERSION.getValue());
        // 金额单位
        String amountUnit = (String) this.getView().getFormShowParameter().getCustomParam("amountunit");
        tAnalysisHeader.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        // 原报表id
        tAnalysisHeader.setReportSumId((Long) this.getView().getFormShowParameter().getCustomParam("originalreportids"));
        // 汇总记录
        tAnalysisHeader.setReportSumRecordId((Long) this.getView().getFormShowParameter().getCustomParam("reportSumRecordId"));
        // 内部抵消状态
        tAnalysisHeader.setInternalOffsetState((String) this.getView().getFormShowParameter().getCustomParam("innerstatus"));
        // 科目流向
        tAnalysisHeader.setFlow(SubjectFlowType.NONLIMIT.getNumber());
        // 是否包含明细报表类型
        tAnalysisHeader.setContainDetailReportType((Boolean) this.getView().getFormShowParameter().getCustomParam("containdetailreporttype"));
        // 不转换币种
        tAnalysisHeader.setDisplaycurrency(false);
        // 汇率表
        Long exchangeRateTableId = (Long) this.getView().getFormShowParameter().getCustomParam("exratetable");
        // Table and date are set only when passed; the date string must follow "yyyy-MM-dd
        // HH:mm:ss".
        Optional.ofNullable(exchangeRateTableId)
                .ifPresent(id -> tAnalysisHeader.setExchangeRateTableId(id));
        // 汇率日期
        String exchangeRateDateStr = (String) this.getView().getFormShowParameter().getCustomParam("exchangeratedate");
        Optional.ofNullable(exchangeRateDateStr)
                .ifPresent(str -> tAnalysisHeader.setExchangeRateDate(DateUtils.stringToDate(str, "yyyy-MM-dd HH:mm:ss")));
        // 期间
        String periodField = this.getPageCache().get(DimsionEnums.PERIOD.getNumber());
        if (Objects.nonNull(periodField) && Objects.nonNull(tFilterItemMap.get(periodField))) {
            tAnalysisHeader.setPeriodId(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, periodField));
        } else {
            tAnalysisHeader.setPeriodId(this.getSumPlanOriginalReportPeriodIds());
        }
        // 科目
        String subjectField = this.getPageCache().get(DimsionEnums.SUBJECT.getNumber());
        if (Objects.nonNull(subjectField) && Objects.nonNull(tFilterItemMap.get(subjectField))) {
            tAnalysisHeader.setSubjects(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, subjectField));
        }
        // 币种
        String currencyField = this.getPageCache().get(DimsionEnums.CURRENCY.getNumber());
        if (Objects.nonNull(currencyField) && Objects.nonNull(tFilterItemMap.get(currencyField))) {
            List<Long> currencyIds = this.getBaseDataVal4AnalysisHeader(tFilterItemMap, currencyField);
            tAnalysisHeader.setCurrency(currencyIds);
        }
        // 公司
        String companyField = this.getPageCache().get(DimsionEnums.COMPANY.getNumber());
        if (Objects.nonNull(companyField) && Objects.nonNull(tFilterItemMap.get(companyField))) {
            tAnalysisHeader.setCompany(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, companyField));
        }
        // 结算方式
        String settlementMethodField = this.getPageCache().get(DimsionEnums.SETLTMENT.getNumber());
        if (Objects.nonNull(settlementMethodField) && Objects.nonNull(tFilterItemMap.get(settlementMethodField))) {
            tAnalysisHeader.setSettlementMethod(this.getBaseDataVal4AnalysisHeader(tFilterItemMap, settlementMethodField));
        }
        // 自定义维度
        tAnalysisHeader.setCustomDimension(this.dealCustomDim4Header(tFilterItemMap, systemId));
        return true;
    }

    /**
     * 保存字段和维度对应关系
     * 自定义维度存储字段集合json，其余维度存储字段
     */
    private void pageCacheMapDim2Field(String dimNumber, String prop) {
        // Records which field carries a dimension type. The custom type may be carried by several
        // fields, so its entry is a JSON array appended to on each call, e.g.
        // ["custompagemember2","filter_row_01"], and a repeat call adds the field again. Any other
        // type keeps a single field and a later call overwrites it, so a hidden-dimension field
        // mapped after a page field of the same type wins.
        if (DimsionEnums.CUSTOM.getNumber().equals(dimNumber)) {
            String customDimFieldJson = this.getPageCache().get(dimNumber);
            List<String> customDimFields = Objects.isNull(customDimFieldJson) ? new ArrayList<>(3) : JSON.parseArray(customDimFieldJson, String.class);
            customDimFields.add(prop);
            this.getPageCache().put(dimNumber, JSON.toJSONString(customDimFields));
        } else {
            this.getPageCache().put(dimNumber, prop);
        }
    }

    /**
     * 根据过滤字段获取基础资料id
     */
    private List<Long> getBaseDataVal4AnalysisHeader(Map<String, Object> tFilterItemMap, String field) {
        // Page fields hold one basedata object and yield its primary key as a one-element list;
        // other fields hold a collection and yield each element's id. A missing or empty value
        // yields a new empty list.
        if (SumPlanSubReportProp.customPageMemberFieldList.contains(field)) {
            DynamicObject dynamicObject = (DynamicObject) tFilterItemMap.get(field);
            if (EmptyUtil.isEmpty(dynamicObject)) {
                return new ArrayList<>(0);
            }
            List<Long> fieldValues = new ArrayList<>(1);
            fieldValues.add((Long) dynamicObject.getPkValue());
            return fieldValues;
        }
        DynamicObjectCollection multiBaseDataColl = (DynamicObjectCollection) tFilterItemMap.get(field);
        if (EmptyUtil.isEmpty(multiBaseDataColl)) {
            return new ArrayList<>(0);
        }
        return multiBaseDataColl.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取当前汇总计划原报表期间
     */
    private List<Long> getSumPlanOriginalReportPeriodIds() {
        // The period list is multi-valued, so the query returns one row per period of the original
        // report; an unknown id yields an empty list.
        Long originalReportId = (Long) this.getView().getFormShowParameter().getCustomParam("originalreportids");
        String prop = "periodlist.fbasedataid.id";
        DynamicObjectCollection reportPeriodDyColl = QueryServiceHelper.query("fpm_report_process", prop,
                new QFilter[]{new QFilter("id", QCP.equals, originalReportId)});
        return reportPeriodDyColl.stream().map(dy -> dy.getLong(prop)).collect(Collectors.toList());
    }

    /**
     * 获取当前汇总计划及其下级所有组织成员
     */
    private List<Long> getSumPlanOrgAllMember(Long systemId, Long sumPlanOrgId) {
        // Returns the summary organization plus all its enabled descendants. The query leaves out
        // the root itself and members whose parent is not above 0, and the resulting
        // parent-to-children map is walked with an explicit stack. Example: root 1 with children 2
        // and 3, and 4 under 2, gives [1, 2, 3, 4]. A disabled member is not in the map, so its
        // subtree is never reached.
        QFilter qFilter = new QFilter("bodysystem", QCP.equals, systemId)
                .and("dimtype", QCP.equals, DimsionEnums.ORG.getNumber())
                .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                .and("id", "<>", sumPlanOrgId)
                .and("parent", ">", 0L);
        DynamicObjectCollection orgDyColl = QueryServiceHelper.query("fpm_member", "id,parent.id",
                qFilter.toArray());
        Map<Long, List<Long>> parent2SubOrgMap = new HashMap<>(8, 1);
        for (DynamicObject orgDy : orgDyColl) {
            Long parentOrgId = orgDy.getLong("parent.id");
            Long orgId = orgDy.getLong("id");
            List<Long> subOrgList = parent2SubOrgMap.computeIfAbsent(parentOrgId, val -> new LinkedList<>());
            subOrgList.add(orgId);
        }
        List<Long> validOrgIds = new ArrayList<>(10);
        validOrgIds.add(sumPlanOrgId);
        // 非递归实现dfs，使用stack存储遍历的节点
        Deque<Long> stack = new ArrayDeque<>();
        stack.addLast(sumPlanOrgId);
        while (!stack.isEmpty()) {
            // pollLast takes the most recently pushed id, making the walk depth-first; ids enter
            // the result when their parent is visited, not when popped.
            Long curParentOrgId = stack.pollLast();
            // Leaves have no map entry and are simply popped.
            if (parent2SubOrgMap.containsKey(curParentOrgId)) {
                List<Long> curSubOrgIdList = parent2SubOrgMap.get(curParentOrgId);
                validOrgIds.addAll(curSubOrgIdList);
                stack.addAll(curSubOrgIdList);
            }
        }
        return validOrgIds;
    }

    /**
     * 获取维度Caption
     */
    private String getCaption(DimsionEnums dimType, Long dimId) {
        // 货币维度单列处理
        if (Objects.equals(DimsionEnums.CURRENCY, dimType)) {
            // Currency fields always get a fixed localized caption regardless of dimension id;
            // every other type shows its dimension's name.
            return ResManager.loadKDString("汇总币种", "ReportPlanSumSubReportSpreadPlugin_1", "tmc-fpm-formplugin");
        }
        DynamicObject dimDy = TmcDataServiceHelper.loadSingleFromCache(dimId, "fpm_dimension", "name");
        return dimDy.getString("name");
    }

    /**
     * 获取查询参数中自定义维度
     *
     * @param tFilterItemMap 过滤项数据
     * @param systemId       体系id
     * @return 自定义维度过滤map
     */
    private Map<String, List<Long>> dealCustomDim4Header(Map<String, Object> tFilterItemMap, Long systemId) {
        // Builds the custom-dimension filter: for each field cached under the custom type that has
        // a value, the dimension of its first member is found among the system's enabled custom
        // members, turned into that dimension's number and mapped to the field's member ids.
        // Without any custom field the result is an empty immutable map. Two fields of the same
        // custom dimension leave the later field's members in the map.
        String customDimFieldJson = this.getPageCache().get(DimsionEnums.CUSTOM.getNumber());
        if (Objects.isNull(customDimFieldJson)) {
            return Collections.emptyMap();
        }
        Map<String, List<Long>> customMember = new HashMap<>(8);
        QFilter memberFilter = new QFilter("bodysystem", QCP.equals, systemId)
                .and("dimtype", QCP.equals, DimensionType.CUSTOM.getNumber())
                .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
        // The same property path selects the member's dimension id in the query and reads it back
        // below.
        String dimensionIdProp = String.join(".", "dimension", "id");
        // 通过成员数据获取所属维度
        DynamicObjectCollection allCustomMemberColl = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", dimensionIdProp), memberFilter.toArray());
        // 用来获取自定义维度编码
        QFilter dimFilter = new QFilter("bodysystem", QCP.equals, systemId)
                .and("basedata", QCP.equals, DimensionType.CUSTOM.getNumber())
                .and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection allCustomDimColl = QueryServiceHelper.query("fpm_dimension",
                String.join(",", "id", "number"), dimFilter.toArray());
        List<String> customDimFields = JSON.parseArray(customDimFieldJson, String.class);
        for (String customDimField : customDimFields) {
            if (Objects.isNull(tFilterItemMap.get(customDimField))) {
                continue;
            }
            List<Long> memberIds = new ArrayList<>(5);
            String dimNumber;
            // Page fields hold a single member; the lookups require it to be an enabled custom
            // member of an enabled custom dimension, otherwise get() throws.
            if (SumPlanSubReportProp.customPageMemberFieldList.contains(customDimField)) {
                DynamicObject customDimValDy = (DynamicObject) tFilterItemMap.get(customDimField);
                Long curDimVal = customDimValDy.getLong("id");
                Long dimId = allCustomMemberColl.stream()
                        .filter(member -> {
                            Long memberId = member.getLong("id");
                            return memberId.compareTo(curDimVal) == 0;
                        })
                        .map(member -> member.getLong(dimensionIdProp))
                        .findAny().get();
                dimNumber = allCustomDimColl.stream()
                        .filter(dim -> {
                            Long curDimId = dim.getLong("id");
                            return curDimId.compareTo(dimId) == 0;
                        })
                        .map(dim -> dim.getString("number"))
                        .findAny().get();
                memberIds.add(customDimValDy.getLong("id"));
            } else {
                // Multi-value fields take the dimension from their first member only, while all
                // selected ids are kept.
                DynamicObjectCollection customDimValList = (DynamicObjectCollection) tFilterItemMap.get(customDimField);
                Long curDimVal = customDimValList.get(0).getLong("id");
                Long dimId = allCustomMemberColl.stream()
                        .filter(member -> {
                            Long memberId = member.getLong("id");
                            return memberId.compareTo(curDimVal) == 0;
                        })
                        .map(member -> member.getLong(dimensionIdProp))
                        .findAny().get();
                dimNumber = allCustomDimColl.stream()
                        .filter(dim -> {
                            Long curDimId = dim.getLong("id");
                            return curDimId.compareTo(dimId) == 0;
                        })
                        .map(dim -> dim.getString("number"))
                        .findAny().get();
                memberIds = customDimValList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            }
            customMember.put(dimNumber, memberIds);
        }
        return customMember;
    }

    /**
     * Writes the selected cell positions to reportcell row by row, comma-separated, with the
     * trailing comma removed; a selection of rows 2 to 3 in column 1 gives the positions of (1,2)
     * and (1,3) joined by one comma.
     */
    private void setReportCellLabel(){
        SpreadSelector spreadSelector = this.getSpreadSelector();
        StringBuilder builder = new StringBuilder();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                String pos = ExcelUtils.xy2Pos(j, i);
                builder.append(pos);
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        this.getModel().setValue("reportcell", builder.toString());

    }

    /**
     * Created once per plugin instance over the page-scoped cache keyed by this page id.
     */
    private CellDataSource getCellDS(){
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())): cellDS;
        return cellDS;
    }

    /**
     * 联查收支采集单校验所选数据，只允许选择非合计行/列对应维度组合下的计划额度进行联查
     *
     * @return true，校验通过；false，校验未通过。
     */
    private boolean checkSelectedDataBeforeLinkSearchInOutCollect() {
        // Checks run in order and stop at the first failure, each showing its own message: the
        // selection must lie within the data block, contain no summary row or column, and cover at
        // most 10 cells.
        Supplier<String> tipSupplier = () -> ResManager.loadKDString("请选择非小计行/列对应维度组合下的计划额度进行联查",
                "ReportPlanList_17", "tmc-fpm-formplugin");
        // 选中数据范围必须完全处于数据区域，非数据区域不允许操作，提示：请选择非小计行/列对应维度组合下的计划额度进行联查。
        if (!this.validateSelectedDataInDataBlock(tipSupplier)) {
            return false;
        }
        // 选中数据不可包含合计数据，提示：请选择非小计行/列对应维度组合下的计划额度进行联查。
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(this.getCellDS().getMeta().getRowDimTree().getRoot().getAllChildren());
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(this.getCellDS().getMeta().getColDimTree().getRoot().getAllChildren());
        if (!this.validateSelectedDataCell(tipSupplier, selectedSummaryRowPredicate, selectedSummaryColPredicate)) {
            return false;
        }
        // 选择数量不可超过10个，提示：批量联查单元格数量不允许超过10个，请确认联查范围。
        tipSupplier = () -> ResManager.loadKDString("批量联查单元格数量不允许超过10个，请确认联查范围。",
                "ReportPlanList_18", "tmc-fpm-formplugin");
        if (!this.validateSelectedDataCellSize(tipSupplier, 10)) {
            return false;
        }
        return true;
    }

    /**
     * Bounds are inclusive: start row at least the row offset, end row at most the max row, and
     * likewise for columns.
     */
    private boolean validateSelectedDataInDataBlock(Supplier<String> tipSupplier) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        CacheCellMeta cacheCellMeta = this.getCellDS().getMeta();
        boolean rowCover = spreadSelector.getStartRow() >= cacheCellMeta.getRowOffSet()
                && spreadSelector.getEndRow() <= cacheCellMeta.getMaxRow();
        boolean colCover = spreadSelector.getStartCol() >= cacheCellMeta.getColOffSet()
                && spreadSelector.getEndCol() <= cacheCellMeta.getMaxCol();
        if (rowCover && colCover) {
            return true;
        }
        this.showErrMessage(Collections.singletonList(tipSupplier.get()));
        return false;
    }

    /**
     * Scans every selected cell and fails on the first whose row or column the predicates mark as
     * a summary.
     */
    private boolean validateSelectedDataCell(Supplier<String> tipSupplier, IntPredicate rowPredicate, IntPredicate colPredicate) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    this.showErrMessage(Collections.singletonList(tipSupplier.get()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cell count is selected rows times selected columns; rows 3 to 5 by columns 2 to 5 give 3 × 4
     * = 12 and fail against 10, while 2 × 5 = 10 passes.
     */
    private boolean validateSelectedDataCellSize(Supplier<String> tipSupplier, int maxSelectedSize) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1)
                * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.showErrMessage(Collections.singletonList(tipSupplier.get()));
            return false;
        }
        return true;
    }

    /**
     * 根据所选数据区域选择维度组合联查收支采集单需要的数据
     */
    private List<Long> getSourceIdsBySelectedDimCombination() {
        // Resolves the selected cells to source bill ids: show parameters supply system, report
        // organization, period, report type and original report id, and ReportHelper derives the
        // dimension combinations from the cell metadata, the form data and the selection. A failed
        // service result returns an empty list, which the caller reports as no related data.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SourceIdQueryParam queryParam = new SourceIdQueryParam();
        // 体系
        Long systemId = (Long) this.getView().getFormShowParameter().getCustomParam("bodysys");
        queryParam.setSystemId(systemId);
        // 当前汇总计划报表组织
        Long sumPlanOrgId = (Long) this.getView().getFormShowParameter().getCustomParam("reportorg");
        queryParam.setReportOrgId(sumPlanOrgId);
        // 报表期间
        Long reportPeriodId = (Long) this.getView().getFormShowParameter().getCustomParam("reportperiod");
        queryParam.setReportPeriodId(reportPeriodId);
        Long reportTypePk = (Long) this.getView().getFormShowParameter().getCustomParam("reporttype");
        queryParam.setReportTypeId(reportTypePk);
        // 维度数据
        List<ReportData> reportDataList = ReportHelper.getFixReportSelectedDimCombinationData(
                this.getCellDS().getMeta(), dataEntity, this.getSpreadSelector(),
                SumPlanSubReportProp.customPageMemberFieldList);
        queryParam.setReportDataList(reportDataList);
        queryParam.setTemplateUseType(TemplateUseType.ANALYSIS);
        queryParam.setTemplateType(TemplateType.FIXED);
        queryParam.setReportId((Long) this.getView().getFormShowParameter().getCustomParam("originalreportids"));
        IReportDataBizService iReportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        FpmOperateResult<List<Long>> operateResult = iReportDataBizService.getSmartGetSourceIds(queryParam);
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        }
        return new ArrayList<>(0);
    }

}
