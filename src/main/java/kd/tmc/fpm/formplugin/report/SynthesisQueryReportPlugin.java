/*
 * Runs a spreadsheet-based synthesis query report page. Filter fields such as body system,
 * analysis template, report types, periods, dimension members and statuses get default values and
 * are reset as the user edits them. Each search checks those filters, packs them into an
 * AnalysisHeader and passes it to a controller that is created on first use. refreshBook draws the
 * returned book and stores row and column extents, empty data rows and, for detail templates, each
 * row's main-dimension values in the page cache. The two link actions read the cached query
 * parameters and cell metadata, check the spread selection, and open a new tab carrying the
 * selected dimension members. Whether a template's type is "FIX" decides which report-type field,
 * currency field and link logic apply, and pageRelease clears the cache keys and releases the
 * controller.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.SynthesisReportGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.SynthesisReportFormsExportImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.SynthesisReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the view for the report controller and as the search listener of the report filter.
 * Apart from the two lazily created fields, data that later events need is kept in the page cache
 * through FpmPageCacheHelper under fixed string keys.
 */
public class SynthesisQueryReportPlugin extends AbstractSpreadPlugin implements IAnalysisReportManageView, SearchListener{

    /**
     * Created by getOrCreateReportController with this plugin as its view, and released in
     * pageRelease when the page closes.
     */
    private IAnalysisReportManageController controller;

    /**
     * Built on first use over a FpmPageCacheService keyed by this page's id, so getMeta reads the
     * cell metadata kept for this page, including its row and column dimension trees.
     */
    private CellDataSource cellDS;

    /**
     * Maps a standard dimension type number to the key of the filter field that holds its selected
     * members. It is used to copy template default filters into fields and to find the field of a
     * page or filter dimension for link queries. Custom dimensions are not listed here; they go
     * through the custommember1 to custommember3 slots.
     */
    private static final Map<String, String> DIMENSION_CONTROL_MAP = new HashMap<String, String>(6) {
        {
            put(DimensionType.ORG.getNumber(), "org");
            put(DimensionType.PERIOD.getNumber(), "period");
            put(DimensionType.COMPANY.getNumber(), "company");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settlementmethod");
            put(DimensionType.CURRENCY.getNumber(), "currency");
            put(DimensionType.SUBJECTS.getNumber(), "subjects");
        }
    };

    public void rebuildSpreadJs(String json) {
        // The JSON is passed unchanged to the spread command invoker, which rebuilds the whole
        // spread from it.
        this.getSpreadCommandInvoker().rebuildSpread(json);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // These keys are written by refreshBook and presetCustomDimensionVisible; removing them
        // stops a later page with the same id from reading stale extents or custom-control
        // mappings.
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
        FpmPageCacheHelper.removeCache(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP");
        FpmPageCacheHelper.removeCache(this.getView(), "cache:detailreport:perrow:maindimval:map");
        // 界面关闭时释放对象
        this.getOrCreateReportController().release();
    }

    public void search(SearchEvent searchEvent) {
        // Called by the report filter control after registerListener added this plugin as a search
        // listener, and again when refresh or an amount unit change calls search() on the control.
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader header = new AnalysisHeader();
        // If validation fails, getAnalysisHeader has already shown a message, so the method
        // returns without loading or changing visibility.
        if (!getAnalysisHeader(reportQueryParam, header)) {
            return;
        }
        this.getOrCreateReportController().loadAnalysisReport(AnalysisReportType.SYNTHESIS, header);
        // The exchange-rate table id and date are read from the header after loading and stored in
        // the model; linkSearchAnalyseReport later reads them back from these fields.
        this.getModel().setValue("exratetable", header.getExchangeRateTableId());
        this.getModel().setValue("exchangeratedate", header.getExchangeRateDate());
        // The data panel, export and print are made visible only after a search gets this far, so
        // they stay hidden until data has been loaded once.
        this.getView().setVisible(true, new String[]{"flexpanelap", "exportexcel"});
        this.getView().setVisible(true, new String[]{"print"});
    }


    @Override
    public void initialize() {
        super.initialize();
        // Every key in F7_SIGN_LIST gets the same listener instance type; the switch in
        // getBeforeF7SelectListener picks the filter for each key at selection time.
        SynthesisReportProp.F7_SIGN_LIST.forEach(key -> ((BasedataEdit)this.getControl(key)).addBeforeF7SelectListener(getBeforeF7SelectListener()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // presetHeader runs first so that the required flags and visibility for the report-type
        // and currency fields match the bound template before statuses are set.
        presetHeader();
        presetDimensionVisible();
        presetCustomDimensionVisible();
        // Passing false rebuilds the combo item lists without overwriting the plan and bill status
        // values that are already bound.
        this.presetStatusDownBox(false);
        this.changeBillStatusDownBox(false);
        this.changeVisibleOfInnerState();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportFilter custFilterCont = this.getControl("reportfilterap");
        // Registering this plugin as listener is what routes filter searches into search().
        custFilterCont.addSearchListener(this);
        // Custom slot captions and F7 filters come from the map cached by
        // presetCustomDimensionVisible; when nothing is cached yet, this call does nothing.
        registerCustomerControl();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "exportexcel":
                AnalysisHeader header = new AnalysisHeader();
                // Passing null makes getAnalysisHeader read the query parameters cached for this
                // page by the report framework, so the export uses the last searched filters, not
                // unsaved edits in the panel.
                boolean success = getAnalysisHeader(null, header);
                if (!success) {
                    return;
                }
                SynthesisReportFormsExportImpl exportExcel = new SynthesisReportFormsExportImpl(header);
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 tells whether the export succeeded; on success item2 is handed to
                // download, otherwise it is shown as the single error message.
                if (exportResult.item1.booleanValue()) {
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "refresh":
                ReportFilter control = this.getControl("reportfilterap");
                // Searching through the filter control runs the same validation and load path as a
                // user search.
                control.search();
                break;
            case "print":
                getSpreadCommandInvoker().print();
                break;
            case "showemptyrow":
                // The row list comes from the "emptyRows" cache written by refreshBook, so the
                // buttons act on rows that were empty when the book was last drawn.
                controlEmptyRow(true, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            case "hideemptyrow":
                controlEmptyRow(false, getSpreadCommandInvoker(), getEmptyValRows());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Toolbar and right-click items are set before any data exists, with link analysis and
        // execution record added and paste-all and clear-contents hidden.
        super.afterCreateNewData(e);
        List<ContextMenuItemsEnum> extraItems = new ArrayList<>(4);
        extraItems.add(ContextMenuItemsEnum.LINK_SEARCH_ANALYSE_REPORT);
        extraItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        new InitialToolbarAndRightKeyItemGenerator(extraItems, hideItems).generatorChain(this.getSpreadCommandInvoker()).execCommand();
        // Looks up a default body system id stored for this app and form; DefaultModelHelper.save
        // in propertyChanged writes that value when the user picks a body system.
        Long systemId = DefaultModelHelper.getAnalysisReportDefaultSystemId(getView().getFormShowParameter().getAppId(),
                "fpm_synthesisquery");
        if (EmptyUtil.isNoEmpty(systemId)) {
            // When a default exists, initBodySystem loads it and presets every dependent filter,
            // so the page opens ready to search.
            initBodySystem(systemId);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change of several rows is
        // handled as if only its first value changed.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        switch (propName) {
            case "bodysystem":
                // Clearing the body system leaves the other filters as they are; they are reset
                // only when a new system is chosen.
                if (newValue == null) {
                    return;
                }
                //重置查询条件
                getModel().setValue("reporttype", null);
                getModel().setValue("reporttypesingle", null);
                getModel().setValue("period", null);
                getModel().setValue("analysistemplate", null);
                getModel().setValue("billstatus", null);
                getModel().setValue("planstatus", null);
                getModel().setValue("org", null);
                getModel().setValue("subjects", null);
                getModel().setValue("currency", null);
                getModel().setValue("company", null);
                getModel().setValue("containdetailreporttype", Boolean.valueOf(false));
                getModel().setValue("metricmember", null);
                getModel().setValue("custommember1", null);
                getModel().setValue("custommember2", null);
                getModel().setValue("custommember3", null);
                // After the dependent fields are cleared, initBodySystem refills them with the new
                // system's defaults, then the id is stored as the default used in
                // afterCreateNewData.
                DynamicObject bodySystem = (DynamicObject) newValue;
                this.initBodySystem(bodySystem.getPkValue());
                DefaultModelHelper.save((Long) bodySystem.getPkValue());
                break;
            case "reporttype":
                // A null value means the multi-select report type was cleared; the period keeps
                // whatever it held.
                if (newValue == null) {
                    return;
                }
                DynamicObjectCollection reportTypeList = (DynamicObjectCollection) newValue;
                // All selected report types are used together to fill period members and to enable
                // the contain-detail flag.
                fillMultiPeriodMember(reportTypeList);
                break;
            case "reporttypesingle":
                if (newValue == null) {
                    return;
                }
                DynamicObject reportType = (DynamicObject) newValue;
                // The single report type drives the period default and whether the contain-detail
                // flag can be set.
                fillPeriodMember(reportType);
                break;
            case "analysistemplate":
                // A new template runs the same presets as beforeBindData, plus default metrics and
                // dimension members, and passes true so status values are reset to the new
                // template's defaults.
                presetHeader();
                presetDimensionVisible();
                presetCustomDimensionVisible();
                presetMetricMemberAndDimFilter();
                this.presetStatusDownBox(true);
                this.changeVisibleOfInnerState();
                // Passing null makes presetPeriod reload the full body system record from the
                // model's current value before picking a report type.
                presetPeriod(null);
                break;
            case "planstatus":
                // Visibility of the internal offset state depends on the plan status value, and
                // the bill status choices depend on it as well.
                this.changeVisibleOfInnerState();
                this.changeBillStatusDownBox(true);
                break;
            case "amountunit":
                ReportFilter control = this.getControl("reportfilterap");
                // The listener is added again before searching; search then reloads the report
                // with the new amount unit read from the model in warpHeader.
                control.addSearchListener(this);
                control.search();
                break;
            case "metricmember":
                // The new value is used as the selected metric collection; a tip is shown when the
                // selection lacks base metrics that a calculated metric needs.
                tipSelectedInvalidMetricIfNeed((DynamicObjectCollection) newValue);
                break;
            default:
                break;
        }
    }

    private void presetHeader() {
        // Without a template the fields keep their current visibility and required flags.
        DynamicObject template = (DynamicObject)this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        // Each of the three lookups tests whether the template places that dimension in the page
        // area; the results decide which header fields are required or shown.
        Optional<DynamicObject> pagePeriodExist = dimSetting.stream().filter((dO) -> {
            return DimLocation.PAGE.getNumber().equals(dO.getString("type")) && DimensionType.PERIOD.getNumber().equals(dO.getString("dimbd.number"));
        }).findFirst();
        Optional<DynamicObject> pageCurrencyExist = dimSetting.stream().filter((dO) -> {
            return DimLocation.PAGE.getNumber().equals(dO.getString("type")) && DimensionType.CURRENCY.getNumber().equals(dO.getString("dimbd.number"));
        }).findFirst();
        Optional<DynamicObject> pageOrgExist = dimSetting.stream().filter((dO) -> {
            return DimLocation.PAGE.getNumber().equals(dO.getString("type")) && DimensionType.ORG.getNumber().equals(dO.getString("dimbd.number"));
        }).findFirst();
        BasedataEdit ctrlCurrency = (BasedataEdit)this.getControl("reportcurrency");
        BasedataEdit ctrlOrg = (BasedataEdit)this.getControl("org");
        BasedataEdit ctrlReportTypeSingle = (BasedataEdit)this.getControl("reporttypesingle");
        BasedataEdit ctrlReportType = (BasedataEdit)this.getControl("reporttype");
        // The organisation is required only when the template has no page-located organisation
        // dimension.
        ctrlOrg.setMustInput(!pageOrgExist.isPresent());
        // A FIX template uses the multi-select report type and a required report currency; any
        // other template type uses the single report type and hides the currency.
        if (this.isFix(template)) {
            this.getView().setVisible(true, new String[]{"reportcurrency"});
            ctrlCurrency.setMustInput(true);
            this.getView().setVisible(false, new String[]{"reporttypesingle"});
            ctrlReportTypeSingle.setMustInput(false);
            // The hidden field is cleared so that its old value is not sent as a filter item for
            // this template type.
            this.getModel().setValue("reporttypesingle", null);
            this.getView().setVisible(true, new String[]{"reporttype"});
            ctrlReportType.setMustInput(true);
            // The distinct-currency option is offered only when currency is not a page dimension,
            // and the contain-detail option only when period is not a page dimension.
            this.getView().setVisible(!pageCurrencyExist.isPresent(), new String[]{"distinctcurrency"});
            this.getView().setVisible(!pagePeriodExist.isPresent(), new String[]{"containdetailreporttype"});
        } else {
            this.getView().setVisible(false, new String[]{"reportcurrency"});
            // Clearing the report currency for non-FIX templates matches warpHeader, which sets
            // the header currency only for FIX templates.
            this.getModel().setValue("reportcurrency", null);
            ctrlCurrency.setMustInput(false);
            this.getView().setVisible(true, new String[]{"reporttypesingle"});
            ctrlReportTypeSingle.setMustInput(true);
            this.getView().setVisible(false, new String[]{"reporttype"});
            ctrlReportType.setMustInput(false);
            this.getModel().setValue("reporttype", null);
            this.getView().setVisible(false, new String[]{"distinctcurrency"});
            this.getView().setVisible(false, new String[]{"containdetailreporttype"});
        }

    }

    public void refreshBook(Book book) {
        // A null book shows a single error message and leaves the spread and all cached extents
        // untouched.
        if (null == book) {

            String err = ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]);
            this.showErrMessage(Collections.singletonList(err));
            return;
        }
        // 获取上次加载的最大行、列
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        //获取当前表的最大行、列
        Integer currentMaxRow = book.getSheet().getRows().stream().max(Integer::compareTo).orElse(0);
        Integer currentMaxCol = book.getSheet().getCols().stream().max(Integer::compareTo).orElse(0);

        //生成行、列号数组
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(Math.max(maxRow, currentMaxRow));
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(Math.max(maxCol, currentMaxCol));
        new SynthesisReportGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book).execCommand();
        //按行收集数据单元格，缓存数值全为空的行号
        Map<Integer, List<Cell>> rowCellMap = book.getSheet().getCellList().stream().filter(o -> o.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.groupingBy(Cell::getRow));
        // A row is kept when none of its data cells has a non-empty value. For example, a row
        // whose three data cells are all blank is cached, while a row with one filled cell is not.
        List<Integer> rows = rowCellMap.entrySet().stream().filter((o) -> o.getValue().stream().noneMatch((cell) -> EmptyUtil.isNoEmpty(cell.getValue()))).map(Map.Entry::getKey).collect(Collectors.toList());
        FpmPageCacheHelper.setCacheData(this.getView(),"emptyRows", rows);
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(2);
        // The template is read from the model, so the branch follows the template currently
        // selected on the page.
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (!this.isFix(template)) {
            // 明细模板,缓存每一行对应的主维度值

            Map<Integer, List<Long>> detailReportPerRowMainDimValMap = ReportHelper.createDetailReportPerRowMainDimValMap(book);
            // getDetailTempSelectedDim4LinkSearch and checkSelectedDataBeforeLinkSearch read this
            // per-row map later, so detail-template link searches depend on this refresh having
            // run.
            FpmPageCacheHelper.setCacheData(this.getView(), "cache:detailreport:perrow:maindimval:map", detailReportPerRowMainDimValMap);
        } else {
            // 固定模板，追加关联分析按钮
            extraMenuItems.add(ContextMenuItemsEnum.LINK_SEARCH_ANALYSE_REPORT);
        }
        // 追加 执行记录 按钮
        extraMenuItems.add(ContextMenuItemsEnum.LINKSEARCHEXECRECORD);
        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        //初始化默认按钮菜单
        new InitialToolbarAndRightKeyItemGenerator(null, hideItems).generatorChain(this.getSpreadCommandInvoker()).execCommand();
        //初始化业务按钮菜单
        new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems).generatorChain(this.getSpreadCommandInvoker()).execCommand();
        //最大行、列维护缓存
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", currentMaxRow);
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", currentMaxCol);

    }

    public void refreshAnalysisBook(Book book) {

    }

    /**
     * With two or more messages they are joined with newlines into one dialog under a fixed
     * heading; with exactly one an error notification is shown; null or empty lists show nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> {
                    return a + '\n' + b;
                }).orElseGet(() -> {
                    return "";
                }), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    public void showSuccessMessage(String successMessage) {
        // A null message shows nothing.
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }


    /**
     * 获取基础资料F7返回修改过滤事件
     *
     * @return F7选择前的过滤监听
     */
    public BeforeF7SelectListener getBeforeF7SelectListener() {
        // The returned listener builds a QFilter for the field that opened the F7 list. When
        // checkBeforeBuildF7Filter finds a prerequisite missing, it cancels the event and returns
        // null after showing a tip.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                if (!checkBeforeBuildF7Filter(key)) {
                    beforeF7SelectEvent.setCancel(true);
                    return null;
                }
                // The body system may be null here only for the bodysystem key itself, because
                // checkBeforeBuildF7Filter rejects every other key when no system is chosen.
                DynamicObject system = (DynamicObject) SynthesisQueryReportPlugin.this.getModel().getValue("bodysystem");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                switch (key) {
                    case "metricmember":
                        showParameter.setCaption(ResManager.loadKDString("分析指标", "TemplateManageBasePlugin_4", "tmc-fpm-formplugin", new Object[0]));
                        DynamicObject analysisTplDO = (DynamicObject) getModel().getValue("analysistemplate");
                        // Metric choices are limited to the metric types listed in the template's
                        // metric entry; the template is non-null because the prerequisite check
                        // requires it for this key.
                        List<Object> metricIds = (List) analysisTplDO.getDynamicObjectCollection("metricentry").stream()
                                .map(dynamicObject -> dynamicObject.getDynamicObject("newmetrictype").getPkValue())
                                .collect(Collectors.toList());
                        return qFilterResultBuilder().qFilter(
                                new QFilter("bodysystem", "=", system.getPkValue())
                                        .and("dimtype", "=", DimensionType.METRIC.getNumber())
                                        .and("id", "in", metricIds)
                        ).build();
                    case "analysistemplate":
                        showParameter.setCaption(ResManager.loadKDString("统计分析模板", "SynthesisQueryReportPlugin_8", "tmc-fpm-formplugin", new Object[0]));
                        // Only published templates of the statistic use under the selected
                        // system's model can be picked.
                        return qFilterResultBuilder().
                                qFilter(new QFilter("model", "=", system.getPkValue())
                                        .and("releasestatus", "=", '1')
                                        .and("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue())
                                ).build();
                    case "bodysystem":
                        // The body system list is limited by the user's system permission filter
                        // for this app and form.
                        QFilter systemAuthFilter = ModelHelper.getSystemAuthWithCheckManagerFilter(getView().getFormShowParameter().getAppId(),
                                "fpm_synthesisquery");
                        return qFilterResultBuilder().qFilter(systemAuthFilter).build();
                    case "reporttype":
                    case "reporttypesingle":
                        // Only report types whose entry status in the system is "enable" can be
                        // chosen, for both the multi and single report-type fields.
                        List<Object> reportTypeIds = (List) system.getDynamicObjectCollection("applyrereportentry").stream()
                                .filter((o) -> "enable".equals(o.getString("rereporttypestatus"))).map((o) -> o.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
                        return qFilterResultBuilder().qFilter(new QFilter("id", "in", reportTypeIds)).build();
                    case "period":
                        // The period F7 relies on the prerequisite check, which guarantees a
                        // template and at least one report type for the current template type.
                        DynamicObject template = (DynamicObject) SynthesisQueryReportPlugin.this.getModel().getValue("analysistemplate");
                        QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
                        QFilter reportTypeQFilter = null;
                        if (isFix(template)) {
                            DynamicObjectCollection reportTypes = (DynamicObjectCollection) SynthesisQueryReportPlugin.this.getModel().getValue("reporttype");
                            // Each selected report type adds its own report-type and period-type
                            // filter, joined with or, and the joined filter is then and-ed onto
                            // the body system filter.
                            for (DynamicObject reportType : reportTypes) {
                                if (reportTypeQFilter == null) {
                                    reportTypeQFilter = getReportTypeQFilter(reportType.getDynamicObject("fbasedataid"));
                                    continue;
                                }
                                reportTypeQFilter.or(getReportTypeQFilter(reportType.getDynamicObject("fbasedataid")));
                            }
                            if (reportTypeQFilter != null) {
                                filter.and(reportTypeQFilter);
                            }
                        } else {
                            DynamicObject reportType = (DynamicObject) SynthesisQueryReportPlugin.this.getModel().getValue("reporttypesingle");
                            // For non-FIX templates, the single report type alone restricts the
                            // period list.
                            reportTypeQFilter = getReportTypeQFilter(reportType);
                            filter.and(reportTypeQFilter);
                        }
                        return qFilterResultBuilder().qFilter(filter).build();
                    case "org":
                        // Organisation members are limited to the selected system and to the
                        // organisation permission filter for this form.
                        return qFilterResultBuilder().qFilter(
                                new QFilter("bodysystem", "=", system.getPkValue())
                                        .and(ModelHelper.getOrgAuthWithCheckManagerFilter(getView().getFormShowParameter().getAppId(),
                                                "fpm_synthesisquery"))).build();
                    case "subjects":
                    case "currency":
                    case "reportcurrency":
                    case "company":
                    case "settlementmethod":
                        // These dimension fields are limited only to members of the selected body
                        // system.
                        return qFilterResultBuilder().qFilter(
                                new QFilter("bodysystem", "=", system.getPkValue())).build();
                    default:
                        // Keys not named here open the list without an added filter.
                        return qFilterResultBuilder().build();
                }
            }
        };
    }

    private void registerCustomerControl() {
        // The map is written by presetCustomDimensionVisible; when that has not run yet it is
        // absent and no custom control is set up.
        Map<String, Dimension> customControlDimensionMap = FpmPageCacheHelper.getCacheData(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", Map.class);
        if (customControlDimensionMap == null) {
            return;
        }
        // The lambda below captures this body system value, so its filter uses the system that was
        // selected when the listener was registered.
        DynamicObject bodySystem = (DynamicObject) this.getModel().getValue("bodysystem");
        for (Map.Entry<String, Dimension> entry : customControlDimensionMap.entrySet()) {
            String controlName = entry.getKey();
            Dimension dimension = entry.getValue();
            BasedataEdit baseDataEdit = this.getControl(controlName);
            // The caption is set again here because the control's caption is not kept between
            // requests, while the cached map still holds the dimension name.
            baseDataEdit.setCaption(new LocaleString(dimension.getName()));
            baseDataEdit.addBeforeF7SelectListener(item -> {
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                // Members are limited to the slot's custom dimension, its base data type, the
                // captured body system and enabled members.
                QFilter qFilter = new QFilter("dimension", "=", dimension.getId())
                        .and("dimtype", "=", dimension.getBaseDataType())
                        .and("bodysystem", "=", bodySystem.getPkValue())
                        .and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }

    private QFilter getReportTypeQFilter(DynamicObject reportType) {
        // Matches period members of this report type whose period type equals the report type's
        // orgreportcycle.
        QFilter filter = new QFilter("reporttype", "=", reportType.getPkValue());
        // A MONTH_WEEK report type also accepts YEAR_WEEK periods; for example, a MONTH_WEEK type
        // yields "periodtype in (MONTH_WEEK, YEAR_WEEK)", while any other cycle yields just that
        // cycle.
        if (PeriodType.MONTH_WEEK.getNumber().equals(reportType.getString("orgreportcycle"))) {
            filter.and("periodtype", "in", new Object[]{PeriodType.MONTH_WEEK.getNumber(), PeriodType.YEAR_WEEK.getNumber()});
        } else {
            filter.and("periodtype", "in", new Object[]{reportType.getString("orgreportcycle")});
        }
        return filter;
    }

    private boolean checkBeforeBuildF7Filter(String key) {
        // Checks run in order: a body system is needed for every key except bodysystem; period
        // then also needs a template and a report type that fits the template type; metricmember
        // needs a template; every other key passes.
        DynamicObject system = (DynamicObject) this.getModel().getValue("bodysystem");
        if (system == null && !"bodysystem".equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择资金计划体系", "SynthesisQueryReportPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            return false;
        } else if ("period".equals(key)) {
            DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
            if (template == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择统计分析模板", "SynthesisQueryReportPlugin_4", "tmc-fpm-formplugin", new Object[0]));
                return false;
            } else {
                // A non-FIX template needs the single report type, and a FIX template needs a
                // non-empty multi-select report type, matching the field presetHeader makes
                // required.
                if (!this.isFix(template)) {
                    Object reportType = this.getModel().getValue("reporttypesingle");
                    if (reportType == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择编报类型", "SynthesisQueryReportPlugin_2", "tmc-fpm-formplugin", new Object[0]));
                        return false;
                    }
                } else {
                    DynamicObjectCollection reportType = (DynamicObjectCollection) this.getModel().getValue("reporttype");
                    if (EmptyUtil.isEmpty(reportType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择编报类型", "SynthesisQueryReportPlugin_2", "tmc-fpm-formplugin", new Object[0]));
                        return false;
                    }
                }
                return true;
            }
        } else if ("metricmember".equals(key)) {
            DynamicObject analysisTplDO = (DynamicObject) getModel().getValue("analysistemplate");
            if (analysisTplDO == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择统计分析模板", "SynthesisQueryReportPlugin_4", "tmc-fpm-formplugin", new Object[0]));
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    private void initBodySystem(Object pkValue) {
        // The full system record is loaded by primary key so the later presets can read its
        // currency and report-type entries; an unknown key leaves the page unchanged.
        DynamicObject bodySystem = BusinessDataServiceHelper.loadSingle(pkValue, "fpm_bodysysmanage");
        if (bodySystem == null) {
            return;
        }
        this.getModel().setValue("bodysystem", bodySystem);
        //查询条件默认统计分析模板
        presetAnalysisTemplate(bodySystem);
        //根据模板设置重置维度控件是否可见
        presetDimensionVisible();
        //报告币种默认取体系币种
        presetReportCurrency(bodySystem);
        //使用体系自定义维度预设
        presetCustomDimensionVisible();
        //分析指标和维度默认显示预设
        presetMetricMemberAndDimFilter();
        //动态修改状态下拉框
        this.presetStatusDownBox(true);
        this.changeBillStatusDownBox(true);
        //内部公司抵销状态可见性预设
        this.changeVisibleOfInnerState();
        //预设期间
        presetPeriod(bodySystem);
    }

    private void presetAnalysisTemplate(DynamicObject bodySystem) {
        // Looks for a template of the statistic use under this system's model that is marked as
        // default query template, released and enabled.
        QFilter qFilter = new QFilter("model", "=", bodySystem.getPkValue());
        qFilter.and("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue());
        qFilter.and("dfquerytpl", "=", "1");
        qFilter.and("releasestatus", "=", '1');
        qFilter.and("enable", "=", '1');
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("fpm_template",
                "id", new QFilter[]{qFilter});
        // When no such template exists, the analysis template keeps its current value and the
        // later presets work from that.
        if (dynamicObject == null) {
            return;
        }
        this.getModel().setValue("analysistemplate", dynamicObject.getPkValue());
    }

    private void presetPeriod(DynamicObject bodySystem) {
        // With null, the system is reloaded from the model's current value; with no system
        // selected, nothing is preset.
        if (bodySystem == null) {
            DynamicObject plainSystem = (DynamicObject)this.getModel().getValue("bodysystem");
            if (plainSystem == null) {
                return;
            }
            bodySystem = BusinessDataServiceHelper.loadSingle(plainSystem.getPkValue(), "fpm_bodysysmanage");
        }
        DynamicObject template = (DynamicObject)this.getModel().getValue("analysistemplate");
        // Without a template the report-type field to fill cannot be chosen, so nothing is preset.
        if (Objects.isNull(template)) {
            return;
        }
        // Takes the first enabled report type in the system's entry order.
        Optional<DynamicObject> reportType = bodySystem.getDynamicObjectCollection("applyrereportentry").stream()
                .filter((item) -> "enable".equals(item.getString("rereporttypestatus")))
                .map((item) -> item.getDynamicObject("rerporttype")).findFirst();
        if (reportType.isPresent()) {
            DynamicObject reportTypeObj = reportType.get();
            // FIX templates get the type as a one-element multi value and a cleared single value;
            // other templates get the reverse.
            if (this.isFix(template)) {
                this.getModel().setValue("reporttype", new Object[]{reportTypeObj.getPkValue()});
                this.getModel().setValue("reporttypesingle", null);
            } else {
                this.getModel().setValue("reporttype", null);
                this.getModel().setValue("reporttypesingle", reportTypeObj.getPkValue());
            }
            // The period is then filled from this single report type, even when it was set into
            // the multi-select field.
            fillPeriodMember(reportTypeObj);
        }
    }

    private void fillPeriodMember(DynamicObject reportTypeObj) {
        // The contain-detail option can be set only when the report type has an orgreporttype; its
        // value is reset to false each time.
        this.getView().setEnable(EmptyUtil.isNoEmpty(reportTypeObj.get("orgreporttype")), new String[]{"containdetailreporttype"});
        this.getModel().setValue("containdetailreporttype", Boolean.FALSE);
        // The period is cleared without firing a change event, so the clear itself triggers no
        // further presets.
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"period"});
        DynamicObject plainSystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (plainSystem == null) {
            return;
        }
        Date current = new Date();
        QFilter filter = new QFilter("bodysystem", "=", plainSystem.getPkValue());
        // Only period members whose start and end dates include the current date are considered.
        filter.and("startdate", "<=", current);
        filter.and("enddate", ">=", current);
        filter.and(getReportTypeQFilter(reportTypeObj));
        // Matches are sorted by longnumber descending and only the first is kept. For example,
        // longnumbers "A" and "A.B" both match, and "A.B" sorts first, so it is selected.
        DynamicObjectCollection periodMembers = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter}, "longnumber desc");
        if (periodMembers != null && periodMembers.size() > 0) {
            this.getModel().setValue("period", new Long[]{periodMembers.get(0).getLong("id")});
        }
    }

    private void fillMultiPeriodMember(DynamicObjectCollection reportTypeList) {
        // The contain-detail option is enabled when at least one selected report type has an
        // orgreporttype.
        Optional<DynamicObject> findFirst = reportTypeList.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(reportType -> EmptyUtil.isNotEmpty(reportType.getString("orgreporttype")))
                .findFirst();
        this.getView().setEnable(findFirst.isPresent(), new String[]{"containdetailreporttype"});
        this.getModel().setValue("containdetailreporttype", Boolean.FALSE);
        TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"period"});
        DynamicObject plainSystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (plainSystem == null) {
            return;
        }
        Date current = new Date();
        QFilter filter = new QFilter("bodysystem", "=", plainSystem.getPkValue());
        filter.and("startdate", "<=", current);
        filter.and("enddate", ">=", current);
        // With no report type selected, the period stays cleared.
        if (reportTypeList.size() == 0) {
            return;
        }
        QFilter reportTypeQFilter = null;
        for (DynamicObject reportType : reportTypeList) {
            if (reportTypeQFilter == null) {
                reportTypeQFilter = getReportTypeQFilter(reportType.getDynamicObject("fbasedataid"));
                continue;
            }
            reportTypeQFilter.or(getReportTypeQFilter(reportType.getDynamicObject("fbasedataid")));
        }
        filter.and(reportTypeQFilter);
        // Unlike fillPeriodMember, every matching period member is selected, across all chosen
        // report types.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{filter}, null, -1);

        if (EmptyUtil.isNoEmpty(ids)) {
            this.getModel().setValue("period", ids.toArray());
        }
    }

    private void presetDimensionVisible() {
        // Both fields are hidden first, so they stay hidden when no template is selected.
        this.getView().setVisible(false, new String[]{"company"});
        this.getView().setVisible(false, new String[]{"settlementmethod"});
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        // A field is shown only for a template entry of that dimension that is not hidden and is
        // flagged as a filter dimension.
        Optional<DynamicObject> visibleCompany = dimSetting.stream().filter((dO) -> {
            return DimensionType.COMPANY.getNumber().equals(dO.getString("dimbd.number")) && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim");
        }).findFirst();
        Optional<DynamicObject> visibleSettlement = dimSetting.stream().filter((dO) -> {
            return DimensionType.SETTLEMENT_TYPE.getNumber().equals(dO.getString("dimbd.number")) && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim");
        }).findFirst();
        this.getView().setVisible(visibleCompany.isPresent(), new String[]{"company"});
        this.getView().setVisible(visibleSettlement.isPresent(), new String[]{"settlementmethod"});
    }

    private void presetReportCurrency(DynamicObject bodySystem) {
        // The system's currency is mapped to its member in the system's currency dimension by
        // matching sourceid.
        QFilter qFilter = new QFilter("sourceid", "=", bodySystem.getDynamicObject("currency").getPkValue());
        qFilter.and(new QFilter("bodysystem", "=", bodySystem.getPkValue()));
        qFilter.and(new QFilter("dimtype", "=", DimensionType.CURRENCY.getNumber()));
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{qFilter});
        // With no matching member, the report currency is set to null.
        this.getModel().setValue("reportcurrency", Optional.ofNullable(targetCurrency).map((o) -> o.getLong("id")).orElse(null));
    }

    private void presetMetricMemberAndDimFilter() {
        DynamicObject analysisTplDO = (DynamicObject) getModel().getValue("analysistemplate");
        // Without a template the metric selection is cleared and the dimension fields keep their
        // values.
        if (analysisTplDO == null) {
            this.getModel().setValue("metricmember", null);
            return;
        }
        // Only metric entries flagged dffilter become default metric selections.
        Object[] metricIds = analysisTplDO.getDynamicObjectCollection("metricentry").stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("dffilter"))
                .map(dynamicObject -> dynamicObject.getDynamicObject("newmetrictype")).map(DataEntityBase::getPkValue).toArray();
        getModel().setValue("metricmember", metricIds);

        DynamicObjectCollection dimSetting = analysisTplDO.getDynamicObjectCollection("dimsettingentry");
        for (DynamicObject dimDO : dimSetting) {
            String number = dimDO.getString("dimbd.number");
            // Each dimension flagged as a filter dimension and mapped in DIMENSION_CONTROL_MAP
            // gets its template default members copied into the matching field; other fields keep
            // their values.
            if (dimDO.getBoolean("dimfilterdim") && DIMENSION_CONTROL_MAP.containsKey(number)) {
                Object[] objects = dimDO.getDynamicObjectCollection("defaultfilter").stream()
                        .map(item -> item.getDynamicObject("fbasedataid")).map(item -> (Long) item.getPkValue()).toArray();
                getModel().setValue(DIMENSION_CONTROL_MAP.get(number), objects);
            }
        }
    }

    private IAnalysisReportManageController getOrCreateReportController() {
        // One controller is reused for the plugin instance, so search and pageRelease act on the
        // same object.
        if (null == this.controller) {
            this.controller = new AnalysisReportManageController(this);
        }
        return this.controller;
    }

    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {
        if (Objects.isNull(reportQueryParam)) {
            // A null parameter means the call came from export, so the query parameters cached for
            // this page are used.
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Filter items with null values are dropped, and when a property name repeats the first
        // value is kept, so later checks treat an unset field as a missing key.
        Map<String, Object> filterItemMap = (Map) reportQueryParam.getFilter().getFilterItems().stream().filter((o) -> {
            return o.getValue() != null;
        }).collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> {
            return a;
        }));
        if (!checkBeforeSearch(filterItemMap)) {
            return false;
        }
        // The header is filled only after every check has passed.
        warpHeader(filterItemMap, header);
        return true;
    }

    private void warpHeader(Map<String, Object> filterItemMap, AnalysisHeader header) {
        // Relies on checkBeforeSearch having passed, so body system, template, periods and the
        // report-type field for the template type are present in the map.
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        DynamicObjectCollection reportType = (DynamicObjectCollection) filterItemMap.get("reporttype");
        DynamicObject reportTypeSingle = (DynamicObject) filterItemMap.get("reporttypesingle");
        DynamicObjectCollection periods = (DynamicObjectCollection) filterItemMap.get("period");
        DynamicObject reportCurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
        DynamicObjectCollection companies = (DynamicObjectCollection) filterItemMap.get("company");
        DynamicObjectCollection settlements = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
        DynamicObjectCollection currency = (DynamicObjectCollection) filterItemMap.get("currency");
        DynamicObjectCollection metricMember = (DynamicObjectCollection) filterItemMap.get("metricmember");
        String internalOffsetState = (String) filterItemMap.get("internaloffsetstate");
        // These two flags and the metric, plan status and bill status items are used without null
        // checks, so they must be present in the filter items.
        boolean isContainDetailReport = (Boolean) filterItemMap.get("containdetailreporttype");
        boolean distinctCurrency = (Boolean) filterItemMap.get("distinctcurrency");
        // The amount unit is read from the model, not the filter items, so the value currently
        // shown on the page is used.
        String amountUnit = (String) this.getModel().getValue("amountunit");
        String planStatus = (String) filterItemMap.get("planstatus");
        String billStatus = (String) filterItemMap.get("billstatus");

        header.setBodySystemId(bodySystem.getLong("id"));
        header.setAnalysisTemplateId(analysisTemplate.getLong("id"));
        // FIX templates send every selected report type id; other templates add the single type's
        // id to the header's existing list.
        if (this.isFix(analysisTemplate)) {
            List<Long> reportTypeIdList = (List) reportType.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setReportTypeIdList(reportTypeIdList);
        } else {
            header.getReportTypeIdList().add(reportTypeSingle.getLong("id"));
        }
        List<Long> periodIds = (List) periods.stream().map((o) -> {
            return o.getLong("id");
        }).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        header.setContainDetailReportType(isContainDetailReport);
        if (Objects.nonNull(organisations)) {
            List<Long> orgIds = (List) organisations.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setOrg(orgIds);
        }

        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = (List) subjects.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }
        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = (List) currency.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }
        if (Objects.nonNull(companies)) {
            List<Long> companyIds = (List) companies.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setCompany(companyIds);
        }
        if (Objects.nonNull(settlements)) {
            List<Long> settlementIds = (List) settlements.stream().map((o) -> {
                return o.getLong("id");
            }).collect(Collectors.toList());
            header.setSettlementMethod(settlementIds);
        }
        // The report currency is passed only for FIX templates, matching the field presetHeader
        // shows.
        if (Objects.nonNull(reportCurrency) && this.isFix(analysisTemplate)) {
            header.setReportCurrency(reportCurrency.getLong("id"));
        }

        // Metric ids come from the primary keys of the selected metric records.
        List<Long> metricIds = (List) metricMember.stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        header.setMetricIds(metricIds);

        header.setDisplaycurrency(distinctCurrency);

        header.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        header.setCustomDimension(this.handleCustomHeader(filterItemMap));
        header.setInternalOffsetState(internalOffsetState);
        // The comma-separated bill status string is split and empty pieces dropped. For example,
        // "x,,y" yields two entries, each looked up as a BillState number.
        header.setBillStateList(Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotEmpty).map((c) -> ITypeEnum.getByNumber(c, BillState.class)).collect(Collectors.toList()));
        // Plan statuses are parsed the same way through ReportStatus.getByVal.
        header.setReportStatusList(Arrays.stream(planStatus.split(",")).filter(StringUtils::isNotEmpty).map(ReportStatus::getByVal).collect(Collectors.toList()));
    }

    private boolean checkBeforeSearch(Map<String, Object> filterItemMap) {
        // The template is read from the model, not the filter items, so required-field rules
        // follow the template currently on the page.
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            String templateFiled = SynthesisReportProp.MUST_INPUT_SIGN_MAP.get("analysistemplate");
            // A missing template gets its own message before any other field is checked.
            String err = String.format(ResManager.loadKDString("必录项【%s】不能为空", "SynthesisQueryReportPlugin_3", "tmc-fpm-formplugin", new Object[0]), templateFiled);
            this.showErrMessage(Collections.singletonList(err));
            return false;
        } else {
            // The required-field map is adjusted to the template type. Detail templates need the
            // single report type. Fixed templates need the report currency and the multi report
            // type. The edits apply to a copy local to this call.
            Map<String, String> mustInputMap = new LinkedHashMap<>(SynthesisReportProp.MUST_INPUT_SIGN_MAP);
            if (!this.isFix(template)) {
                mustInputMap.remove("reportcurrency");
                mustInputMap.remove("reporttype");
                if (!mustInputMap.containsKey("reporttypesingle")) {
                    mustInputMap.put("reporttypesingle", ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common", new Object[0]));
                }
            } else {
                mustInputMap.remove("reporttypesingle");
                if (!mustInputMap.containsKey("reportcurrency")) {
                    mustInputMap.put("reportcurrency", ResManager.loadKDString("报告币种", "SynthesisReportProp_5", "tmc-fpm-common", new Object[0]));
                }
                if (!mustInputMap.containsKey("reporttype")) {
                    mustInputMap.put("reporttype", ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common", new Object[0]));
                }
            }
            // Organisation is required only when it is not a page dimension, the same rule
            // presetHeader applies to the field's required flag.
            DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
            Optional<DynamicObject> pageOrgExist = dimSetting.stream().filter((dO) -> {
                return DimLocation.PAGE.getNumber().equals(dO.getString("type")) && DimensionType.ORG.getNumber().equals(dO.getString("dimbd.number"));
            }).findFirst();
            if (pageOrgExist.isPresent()) {
                mustInputMap.remove("org");
            } else if (!mustInputMap.containsKey("org")) {
                mustInputMap.put("org", ResManager.loadKDString("编报主体", "SynthesisReportProp_4", "tmc-fpm-common", new Object[0]));
            }

            List<String> errMsg = new ArrayList<>(10);
            // All missing fields are collected into one message, in the order of the copied map
            // with added keys last.
            for (Map.Entry<String, String> entry : mustInputMap.entrySet()) {
                Object obj = filterItemMap.get(entry.getKey());
                if (obj == null) {
                    errMsg.add(entry.getValue());
                }
            }

            if (errMsg.size() != 0) {
                String err = String.format(ResManager.loadKDString("必录项【%s】不能为空", "SynthesisQueryReportPlugin_3", "tmc-fpm-formplugin", new Object[0]), String.join("、", errMsg));
                this.showErrMessage(Collections.singletonList(err));
                return false;
            }
            Optional<DynamicObject> pageCurrencyExist = dimSetting.stream().filter((dO) -> {
                return DimLocation.PAGE.getNumber().equals(dO.getString("type")) && DimensionType.CURRENCY.getNumber().equals(dO.getString("dimbd.number"));
            }).findFirst();
            // For a non-FIX template with currency as a page dimension, exactly one currency must
            // be selected; none or more than one is rejected.
            if (!this.isFix(template) && pageCurrencyExist.isPresent()) {
                DynamicObjectCollection currencyList = (DynamicObjectCollection) filterItemMap.get("currency");
                if (currencyList == null || currencyList.size() > 1) {
                    String err = String.format(ResManager.loadKDString("按明细模板查询，币种作为页面过滤条件时仅支持单选，请确认。", "SynthesisQueryReportPlugin_7", "tmc-fpm-formplugin", new Object[0]), String.join("、", errMsg));
                    this.showErrMessage(Collections.singletonList(err));
                    return false;
                }
            }
            DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
            DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
            DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
            // An empty organisation filter counts as 1 row source.
            int orgCount = organisations == null ? 1 : organisations.size();
            // Subjects count as the number selected, or as every subject member of the system when
            // none are selected.
            int subjectCount = 1;
            if (subjects != null && subjects.size() >= 1) {
                subjectCount = subjects.size();
            } else {
                QFilter tQFilter = new QFilter("bodysysmanage", "=", bodySystem.getPkValue());
                tQFilter.and("dimtype", "=", DimensionType.SUBJECTS.getNumber());
                DynamicObjectCollection tSubjectIds = QueryServiceHelper.query("fpm_membersubject", "id", new QFilter[]{tQFilter});
                if (Objects.nonNull(tSubjectIds)) {
                    subjectCount = tSubjectIds.size();
                }
            }
            // For example, 120 organisations times 100 subjects is 12000, which exceeds 10000 and
            // is rejected; 100 times 100 is exactly 10000 and passes.
            if (orgCount * subjectCount > 10000) {
                String err = ResManager.loadKDString("所需查询数据量行数（编报主体成员数*计划科目成员数）不可大于%s行；请检查“编报主体”或“计划科目”过滤条件，减少需查询的维度成员范围。", "SynthesisQueryReportPlugin_6", "tmc-fpm-formplugin", new Object[0]);
                this.showErrMessage(Collections.singletonList(String.format(err, 10000)));
                return false;
            }
            // The period-count rule per report type is checked last, once all other checks have
            // passed.
            if (!this.checkPeriodCount(filterItemMap, template)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 按编报类型统计选择的期间成员数量，不能超过该编报类型周期的最大期间汇总数量
     *
     * @param filterItemMap 过滤条件
     * @param template 统计分析模板
     * @return 是否通过校验
     */
    private boolean checkPeriodCount(Map<String, Object> filterItemMap, DynamicObject template) {
        // Counts selected periods per report type id. For example, 13 periods of one MONTH report
        // type give a count of 13, above the limit of 12, so the search is rejected.
        Map<Long, Long> periodCountMap = ((DynamicObjectCollection) filterItemMap.get("period")).stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("reporttype.id"), Collectors.counting()));
        Map<Object, DynamicObject> reportTypeMap = new HashMap<>(4);
        if (this.isFix(template)) {
            // FIX templates map each selected report type by primary key; other templates map only
            // the single type by its id.
            reportTypeMap = ((DynamicObjectCollection) filterItemMap.get("reporttype")).stream().collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        } else {
            DynamicObject reportType = (DynamicObject) filterItemMap.get("reporttypesingle");
            reportTypeMap.put(reportType.getLong("id"), reportType);
        }
        for (Map.Entry<Long, Long> entry : periodCountMap.entrySet()) {
            Long reportTypeId = entry.getKey();
            Long count = entry.getValue();
            DynamicObject reportType = reportTypeMap.get(reportTypeId);
            PeriodType periodType = PeriodType.getByNumber(reportType.getString("orgreportcycle"));
            // Cycles that PeriodType does not recognise are not limited.
            if (periodType == null) {
                continue;
            }
            switch (periodType) {
                // Year, half-year, quarter and month cycles share the limit of 12, ten-day allows
                // 9, month-week and year-week 15, and day 30; the first type over its limit stops
                // the check with a message naming it.
                case YEAR:
                case HALF_YEAR:
                case QUARTER:
                case MONTH:
                    if (count > 12) {
                        this.showPeriodCheckErrMessage(reportType, 12);
                        return false;
                    }
                    break;
                case TEN_DAY:
                    if (count > 9) {
                        this.showPeriodCheckErrMessage(reportType, 9);
                        return false;
                    }
                    break;
                case MONTH_WEEK:
                case YEAR_WEEK:
                    if (count > 15) {
                        this.showPeriodCheckErrMessage(reportType, 15);
                        return false;
                    }
                    break;
                case DAY:
                    if (count > 30) {
                        this.showPeriodCheckErrMessage(reportType, 30);
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    private void showPeriodCheckErrMessage(DynamicObject reportType, int count) {
        // The message shows the report type name as the first argument and the limit as the
        // second.
        String err = ResManager.loadKDString("期间成员选择已超出【%1$s】的最大的期间汇总数量（%2$s期），请确认需汇总统计的编报期间范围。", "SynthesisQueryReportPlugin_9", "tmc-fpm-formplugin", new Object[0]);
        this.showErrMessage(Collections.singletonList(String.format(err, reportType.getString("name"), count)));
    }

    private HashMap<String, List<Long>> handleCustomHeader(Map<String, Object> filterItemMap) {
        // Maps each filled custom dimension number to the ids of its selected members; empty slots
        // add no entry.
        HashMap<String, List<Long>> result = new HashMap<>(SynthesisReportProp.CUSTOMER_SIGN_LIST.size());
        for (String keySign : SynthesisReportProp.CUSTOMER_SIGN_LIST) {
            DynamicObjectCollection custom = (DynamicObjectCollection) filterItemMap.get(keySign);
            if (!CollectionUtils.isEmpty(custom)) {
                // The dimension is taken from the first selected member, so all members of one
                // slot are treated as belonging to that dimension.
                DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
                List<Long> memberIds = (List) custom.stream().map((o) -> {
                    return o.getLong("id");
                }).collect(Collectors.toList());
                result.put(dimension.getString("number"), memberIds);
            }
        }

        return result;
    }

    private void presetCustomDimensionVisible() {
        // All three slots are hidden first, so they stay hidden on every early return below.
        this.getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject template = (DynamicObject) this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        DynamicObjectCollection dimSetting = template.getDynamicObjectCollection("dimsettingentry");
        getView().setVisible(Boolean.TRUE, new String[]{"custommember1", "custommember2", "custommember3"});
        DynamicObject bodySystem = (DynamicObject) this.getModel().getValue("bodysystem");
        if (bodySystem == null) {
            getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        String selectProp = "id,number,name,basedata,memberfrom,relbasedata";
        // Loads the system's custom dimensions; those also placed in the template as visible
        // filter dimensions are then given slots in load order.
        DynamicObject[] customDimension = BusinessDataServiceHelper.load("fpm_dimension", selectProp, new QFilter[]{new QFilter("bodysystem", "=", bodySystem.getPkValue()), new QFilter("basedata", "=", DimsionEnums.CUSTOM.getNumber())});
        if (customDimension.length <= 0) {
            getView().setVisible(Boolean.FALSE, new String[]{"custommember1", "custommember2", "custommember3"});
            return;
        }
        Map<String, Dimension> customControlDimensionMap = new HashMap<>(3);
        int index = 1;
        for (DynamicObject dynamicObject : customDimension) {
            String number = dynamicObject.getString("number");
            Optional<DynamicObject> find = dimSetting.stream()
                    .filter(dO -> number.equals(dO.getString("dimbd.number")) && !dO.getBoolean("ishide") && dO.getBoolean("dimfilterdim"))
                    .findFirst();
            // Each match takes the next slot number. For example, two matches fill custommember1
            // and custommember2 and leave index at 3.
            if (find.isPresent()) {
                String customName = "custommember" + index;
                Dimension dimension = new Dimension();
                dimension.setBaseDataType(dynamicObject.getString("basedata"));
                dimension.setName(dynamicObject.getString("name"));
                dimension.setId(dynamicObject.getLong("id"));
                BasedataEdit baseDataEdit = this.getControl(customName);
                baseDataEdit.setCaption(new LocaleString(dimension.getName()));
                customControlDimensionMap.put(customName, dimension);
                Object[] objects = find.get().getDynamicObjectCollection("defaultfilter").stream()
                        .map(item -> item.getDynamicObject("fbasedataid")).map(item -> (Long) item.getPkValue()).toArray();
                // The slot is filled with the template's default members for that dimension.
                getModel().setValue(customName, objects);
                index++;
            }
        }

        // Unused slots from index through 3 are hidden and cleared, so a slot used by an earlier
        // template does not keep its members.
        for (int i = index; i < 4; i++) {
            String customName = "custommember" + i;
            getView().setVisible(Boolean.FALSE, new String[]{customName});
            getModel().setValue(customName, null);
        }
        // The slot-to-dimension map is cached for registerCustomerControl and getPageDimMemberIds;
        // the early returns above do not write it.
        FpmPageCacheHelper.setCacheData(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", customControlDimensionMap);
    }

    private List<Integer> getEmptyValRows() {
        // Reads the row numbers cached by refreshBook.
        return FpmPageCacheHelper.getCacheDatas(this.getView(), "emptyRows", Integer.class);
    }

    private void changeBillStatusDownBox(boolean needCleanStatus) {
        // Bill status options depend on the plan status value and on the template's queryable bill
        // statuses.
        Object value = this.getModel().getValue("planstatus");
        MulComboEdit billStatus = (MulComboEdit)this.getControl("billstatus");
        List<ComboItem> comboItemList = new ArrayList<>();
        Object template = this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        String billStatusInTemplate = ((DynamicObject)template).getString("queryablebs");
        // When cleaning is requested, the bill status is reset to AUDITED before the options are
        // rebuilt.
        if (needCleanStatus) {
            getModel().setValue("billstatus", BillState.AUDITED.getNumber());
        }
        // Options are rebuilt only when a plan status is set and the template lists queryable bill
        // statuses; otherwise the list from presetStatusDownBox stays.
        if (value != null && !StringUtils.isEmpty(billStatusInTemplate)) {
            String strVal = (String)value;
            if (StringUtils.isEmpty(strVal)) {
                return;
            }

            Set<ReportStatus> statusSet = Arrays.stream(strVal.split(",")).map(ReportStatus::getByVal).collect(Collectors.toSet());
            // When any selected plan status is DISABLE or BEBACK, the options are STAGE, COMMITTED
            // and AUDITED; otherwise AUDITED is the only option.
            boolean hasDisableOrBack = statusSet.stream().anyMatch(item -> ReportStatus.DISABLE == item || ReportStatus.BEBACK == item);
            if (hasDisableOrBack) {
                comboItemList.add(new ComboItem(new LocaleString(BillState.STAGE.getName()), BillState.STAGE.getNumber()));
                comboItemList.add(new ComboItem(new LocaleString(BillState.COMMITTED.getName()), BillState.COMMITTED.getNumber()));
            }
            comboItemList.add(new ComboItem(new LocaleString(BillState.AUDITED.getName()), BillState.AUDITED.getNumber()));
            billStatus.setComboItems(comboItemList);
        }

    }

    private void presetStatusDownBox(boolean needResetValue) {
        Object template = this.getModel().getValue("analysistemplate");
        ComboEdit planStatus = (ComboEdit)this.getControl("planstatus");
        ComboEdit billStatus = (ComboEdit)this.getControl("billstatus");
        String defaultPlanStatus = null;
        String defaultBillStatus = null;
        List<ComboItem> billStatusComboItemList = new ArrayList<>();
        List<ComboItem> planStatusComboItemList = new ArrayList<>();

        // Without a template both combos get empty item lists.
        if (Objects.isNull(template)) {
            planStatus.setComboItems(billStatusComboItemList);
            billStatus.setComboItems(planStatusComboItemList);
            return;
        }

        String planStatusInTemplate = ((DynamicObject)template).getString("queryablerpts");
        String billStatusInTemplate = ((DynamicObject)template).getString("queryablebs");
        // Both template lists must be non-empty for options to be built; otherwise both combos get
        // empty item lists.
        if (!StringUtils.isEmpty(planStatusInTemplate) && !StringUtils.isEmpty(billStatusInTemplate)) {
            for (String p : planStatusInTemplate.split(",")) {
                if (StringUtils.isNotEmpty(p)) {
                    ReportStatus reportStatus = ReportStatus.getByVal(p);
                    // Values that do not map to a ReportStatus are skipped, and the same applies
                    // to bill states below.
                    if (reportStatus != null) {
                        planStatusComboItemList.add(new ComboItem(new LocaleString(reportStatus.getName()), reportStatus.getVal()));
                        // ENABLE is preferred as default plan status when the template lists it;
                        // otherwise the first listed option is used.
                        if (reportStatus == ReportStatus.ENABLE) {
                            defaultPlanStatus = p;
                        }
                    }
                }
            }

            for (String p : billStatusInTemplate.split(",")) {
                if (StringUtils.isNotEmpty(p)) {
                    BillState billState = ITypeEnum.getByNumber(p, BillState.class);
                    if (billState != null) {
                        billStatusComboItemList.add(new ComboItem(new LocaleString(billState.getName()), billState.getNumber()));
                        if (billState == BillState.AUDITED) {
                            defaultBillStatus = p;
                        }
                    }
                }
            }

            planStatus.setComboItems(planStatusComboItemList);
            billStatus.setComboItems(billStatusComboItemList);
            if (needResetValue) {
                // Values are written without change events, so resetting them does not run the
                // planstatus branch of propertyChanged.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "planstatus", defaultPlanStatus == null ? planStatusComboItemList.get(0).getValue() : defaultPlanStatus);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billstatus", defaultBillStatus == null ? billStatusComboItemList.get(0).getValue() : defaultBillStatus);
            }
        } else {
            planStatus.setComboItems(billStatusComboItemList);
            billStatus.setComboItems(planStatusComboItemList);
        }

    }

    private void changeVisibleOfInnerState() {
        DynamicObject template = (DynamicObject)this.getModel().getValue("analysistemplate");
        if (Objects.isNull(template)) {
            return;
        }
        // The pattern accepts strings made only of the letter B and commas, such as "B" or "B,B";
        // a value with any other status code does not match.
        String regex = "^[,B]+$";
        String planStatus = (String)this.getModel().getValue("planstatus");
        // The internal offset state is shown only for FIX templates whose plan status value
        // matches that pattern.
        if (this.isFix(template) && StringUtils.isNotEmpty(planStatus) && planStatus.matches(regex)) {
            this.getView().setVisible(true, new String[]{"internaloffsetstate"});
        } else {
            this.getView().setVisible(false, new String[]{"internaloffsetstate"});
        }

    }

    protected String getSpreadKey() {
        // Key of the spread control this plugin drives.
        return "spreadap";
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    public void initAnalysisTpl(ReportTemplate template) {

    }

    private boolean isFix(DynamicObject analysisTemplate) {
        // Only the exact value "FIX" counts as fixed; any other template type value, including
        // null, takes the detail path.
        return "FIX".equals(analysisTemplate.getString("templatetype"));
    }

    private void tipSelectedInvalidMetricIfNeed(DynamicObjectCollection selectedMetricMemberDyColl) {
        // Selected entries without a base data object are skipped before their ids are collected.
        List<Long> metricMemberIds = selectedMetricMemberDyColl.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast).collect(Collectors.toList());
        // A tip is shown when the helper reports that a chosen calculated metric lacks a base
        // metric it needs.
        boolean nonExistBaseMetricTypeIfAnalyseMetricNeed = TemplateInfoHelper.nonExistBaseMetricTypeIfAnalyseMetricNeed(metricMemberIds);
        if (nonExistBaseMetricTypeIfAnalyseMetricNeed) {
            this.getView().showTipNotification(ResManager.loadKDString("分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。", "SynthesisQueryReportPlugin_10", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    public void linkSearchExecRecord(SpreadEvent spreadEvent) {
        // When the selection check fails it has already shown a tip.
        if (!this.checkSelectedDataBeforeLinkSearch()) {
            return;
        }
        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkexecrecord");
        // Uses the query parameters cached for the last search, not the current filter panel
        // values.
        Map<String, Object> filterItemMap = this.loadFilterItemMapCache();
        Long systemId = ((DynamicObject) filterItemMap.get("bodysystem")).getLong("id");
        formShowParameter.setCustomParam("bodysystem", systemId);
        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        boolean isFix = this.isFix(analysisTemplate);
        List<Map<Long, ReportCalcVal>> selectedRowDimList, selectedColDimList;
        if (isFix) {
            // The FIX traversal also writes dimIncludeSumMap, and for columns
            // containdetailreporttype, into the target form's parameters.
            selectedRowDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
            selectedColDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        } else {
            // Detail templates return no row members; column members come from the per-row map
            // cached by refreshBook.
            selectedRowDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), true);
            selectedColDimList = getDetailTempSelectedDim4LinkSearch(getCellDS().getMeta(), false);
        }
        formShowParameter.setCustomParam("org", new ArrayList<>(getSelectedDimValSet(DimensionType.ORG, selectedRowDimList, selectedColDimList)));
        Set<Long> periodIdSet = getSelectedDimValSet(DimensionType.PERIOD, selectedRowDimList, selectedColDimList);
        formShowParameter.setCustomParam("period", new ArrayList<>(periodIdSet));
        DynamicObjectCollection periodDyColl = (DynamicObjectCollection) filterItemMap.get("period");
        // The report type is looked up from the cached period filter, using the selected periods
        // for FIX templates.
        Long reportTypeId = getSelectedReportTypeId(isFix, periodDyColl, periodIdSet);
        formShowParameter.setCustomParam("reporttype", reportTypeId);
        // The amount unit is read from the page's data entity, so a unit changed since the search
        // is passed as it now stands.
        formShowParameter.setCustomParam("amountunit", this.getModel().getDataEntity().getString("amountunit"));
        formShowParameter.setCustomParam("planqueryscope", this.isFix(analysisTemplate) ? TemplateType.FIXED.getNumber() : TemplateType.DETAIL.getNumber());
        formShowParameter.setCustomParam("pageDimMemberIds", getPageDimMemberIds(filterItemMap));
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);
        this.getView().showForm(formShowParameter);
    }

    private CellDataSource getCellDS() {
        // Created on first call and reused afterwards.
        this.cellDS = this.cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : this.cellDS;
        return this.cellDS;
    }

    /**
     * 从报表缓存读取查询参数中的非空过滤项
     *
     * @return 过滤项属性名到值的映射
     */
    public Map<String, Object> loadFilterItemMapCache() {
        ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        // Same rules as getAnalysisHeader: null values dropped and the first value kept when a
        // property name repeats.
        return (Map) reportQueryParam.getFilter().getFilterItems().stream().filter((o) -> {
            return o.getValue() != null;
        }).collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> {
            return a;
        }));
    }

    private boolean checkSelectedDataBeforeLinkSearch() {
        // Checks run in order: at most 10 cells, cell metadata present, full cover by base-metric
        // columns inside data rows, no summary or remark cell, for detail templates no title rows,
        // and a single report type; the first failure shows its tip.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartRow = spreadSelector.getStartRow();
        //跨度不大于10个独立数值单元格
        String tips = ResManager.loadKDString("联查失败，一次最多可支持选择10个单元格数值进行联查执行记录，请确认查询范围。",
                "ReportLinkExecRecordPlugin_1", "tmc-fpm-formplugin", new Object[0]);
        // For example, a selection of 2 rows by 6 columns is 12 cells, which exceeds 10 and is
        // rejected.
        if (!this.validateSelectedDataCellSize(tips, 10)) {
            return false;
        }
        // 只能选择基础度量下的数值，不可选择明细维度汇总数值和行标题区域
        tips = ResManager.loadKDString("联查失败，请选择“计划额度、预占用额度、已执行额度”基础度量下非小计的数值操作联查执行记录。",
                "ReportLinkExecRecordPlugin_2", "tmc-fpm-formplugin", new Object[0]);
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        if (Objects.isNull(cacheCellMeta)) {
            this.getView().showTipNotification(tips);
            return false;
        }

        Map<String, Object> filterItemMap = this.loadFilterItemMapCache();
        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        // 被基础度量覆盖到的列
        boolean noneCover = this.isCoverBaseMetrics(filterItemMap, cacheCellMeta, colDimAllMemberList);
        if (noneCover) {
            this.getView().showTipNotification(tips);
            return false;
        }

        // 明细维度汇总数值，行标题区域的数值 不可选择
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ?
                rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);
        // Without a row dimension tree there are no summary rows to exclude.
        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);
        // 选中单元格校验
        if (!this.validateSelectedDataCell(tips, selectedSummaryRowPredicate, selectedSummaryColPredicate.or(selectedRemarkColPredicate))) {
            return false;
        }

        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        boolean isDetail = !this.isFix(analysisTemplate);
        if (isDetail) {
            // The map is the per-row main-dimension cache written by refreshBook for detail
            // templates.
            Map<Integer, List<Long>> detailReportPerRowMainDimValMap = FpmPageCacheHelper.getCacheData(this.getView(), "cache:detailreport:perrow:maindimval:map", Map.class);
            // 不选中行标题部分
            Optional<Integer> dataStartRowOpt = detailReportPerRowMainDimValMap.keySet().stream().min(Integer::compareTo);
            if (dataStartRowOpt.isPresent() && selectedStartRow < dataStartRowOpt.get()) {
                this.getView().showTipNotification(tips);
                return false;
            }
        }

        //只能选择一个编报类型对应的所有期间
        if(!this.validateSelectedMultiplyReportType(filterItemMap, cacheCellMeta)) {
            tips = ResManager.loadKDString("不支持同时选择多个不同期间类型的数据进行联查，请重新选择查询范围。", "FPM-E-262512", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return false;
        }
        return true;
    }

    private boolean isCoverBaseMetrics(Map<String, Object> filterItemMap, CacheCellMeta cacheCellMeta, List<ReportCalcValTreeNode> colDimAllMemberList) {
        // Returns true when any selected row lies outside the data rows from rowOffSet to maxRow,
        // or any selected column is not covered by a base metric.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();

        // Base metrics are those whose preset type is PLANAMT, LOCKAMT or ACTMAT among the
        // searched metrics.
        Set<String> metricTypeSet = Sets.newHashSet(TemplateMetricType.PLANAMT.getCode(), TemplateMetricType.LOCKAMT.getCode(), TemplateMetricType.ACTMAT.getCode());
        Set<Long> metricIdSet = ((DynamicObjectCollection)filterItemMap.get("metricmember")).stream()
                .filter(dy -> metricTypeSet.contains(dy.getString("metricpresettype"))).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Set<Integer> metricColSet = new HashSet<>(2, 1.0F);
        // 被基础度量覆盖到的列
        colDimAllMemberList.stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter((calcVal) -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                .filter((calcVal) -> metricIdSet.contains(calcVal.getValue()))
                .forEach((calcVal) -> IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol()).forEach(metricColSet::add));

        boolean noneCover = selectedStartRow < cacheCellMeta.getRowOffSet() || selectedEndRow > cacheCellMeta.getMaxRow();
        // Every selected column must be covered. For example, with columns 4 to 6 covered,
        // selecting 5 to 7 fails at column 7.
        noneCover = noneCover || IntStream.rangeClosed(selectedStartCol,selectedEndCol)
                .anyMatch(col -> !metricColSet.contains(col));

        return noneCover;
    }

    /**
     * 校验选中单元格
     *
     * @param msg 提示信息
     * @param rowPredicate 行无法选择的谓词
     * @param colPredicate 列无法选择的谓词
     * @return 是否通过校验
     */
    private boolean validateSelectedDataCell(String msg, IntPredicate rowPredicate, IntPredicate colPredicate) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        // Stops at the first selected cell whose row or column matches a predicate.
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (rowPredicate.test(i) || colPredicate.test(j)) {
                    this.getView().showTipNotification(msg);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 校验选中单元格数量限制
     *
     * @param tipSupplier 提示信息
     * @param maxSelectedSize 最大可选单元格数
     * @return 是否通过校验
     */
    private boolean validateSelectedDataCellSize(String tipSupplier, int maxSelectedSize) {
        SpreadSelector spreadSelector = this.getSpreadSelector();

        // The count is the selection's row span times its column span; for example, rows 3 to 4
        // and columns 5 to 9 give 2 times 5, which is 10 cells.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) *
                (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        if (selectedCellSize > maxSelectedSize) {
            this.getView().showTipNotification(tipSupplier);
            return false;
        }

        return true;
    }

    /**
     * 校验选中的数据是否跨了多个编报类型
     * <p>
     * 过滤条件中的期间只属于一个编报类型时直接通过；
     * 期间作为页面维度或过滤维度且涉及多个编报类型时不通过；
     * 期间作为行或列维度时，选中范围内的期间只能属于一个编报类型。
     *
     * @param filterItemMap 过滤条件
     * @param cacheCellMeta 单元格元数据
     * @return 是否通过校验
     */
    private boolean validateSelectedMultiplyReportType(Map<String, Object> filterItemMap, CacheCellMeta cacheCellMeta) {
        DynamicObjectCollection periodDyColl = (DynamicObjectCollection) filterItemMap.get("period");
        // When all searched periods share one report type, no selection can mix types, so the
        // check passes at once.
        Set<Long> reportTypeIdSet = periodDyColl.stream()
                .map((dy) -> dy.getLong("reporttype.id")).collect(Collectors.toSet());
        if (reportTypeIdSet.size() <= 1) {
            return true;
        }

        // The period dimension id is taken from any searched period, so all of them are treated as
        // members of one dimension.
        Long periodDimId = periodDyColl.stream()
                .map((dy) -> dy.getLong("dimension.id")).findAny().get();
        // 期间在模板中的位置
        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        DynamicObjectCollection dimSettingEntry = analysisTemplate.getDynamicObjectCollection("dimsettingentry");
        DynamicObject periodDimSettingDy = dimSettingEntry.stream()
                .filter(dy -> Objects.equals(dy.getLong("dim"), periodDimId)).findAny().get();
        String periodDimLocation = periodDimSettingDy.getString("type");
        // 期间作为页面维度或过滤维度时，不支持跨多个编报类型
        if (Objects.equals(periodDimLocation, DimLocation.PAGE.getNumber()) ||
                Objects.equals(periodDimLocation, "filter")) {
            return false;
        }

        Map<Long, Long> periodId2ReportTypeMap = periodDyColl.stream()
                .collect(Collectors.toMap((dy) -> dy.getLong("id"), (dy) -> dy.getLong("reporttype.id"), (a, b) -> a));
        List<Map<Long, ReportCalcVal>> selectedDimList;
        // 期间作为行维度时取选中行上的维度成员
        if (Objects.equals(periodDimLocation, DimLocation.ROW.getNumber())) {
            // This reuses the FIX traversal with this page's own show parameter, so
            // dimIncludeSumMap, and for columns containdetailreporttype, are written there as
            // well.
            selectedDimList = getFixTemplateSelectedDim4LinkSearch(cacheCellMeta, true, this.getView().getFormShowParameter());
        } else {
            // 期间作为列维度时取选中列上的维度成员
            selectedDimList = getFixTemplateSelectedDim4LinkSearch(cacheCellMeta, false, this.getView().getFormShowParameter());
        }
        // Collects the report types of the period members in the selection. For example, with
        // periods P1 and P2 of type T1 and P3 of type T2 placed on columns, selecting P1 and P2
        // gives {T1} and passes, while P2 and P3 give {T1, T2} and fail.
        Set<Long> selectedReportTypeIdSet = selectedDimList.stream().map(Map::values).flatMap(Collection::stream)
                .filter(Objects::nonNull).filter(calcVal -> Objects.equals(calcVal.getDimensionId(), periodDimId))
                .map(ReportCalcVal::getValue).filter(periodId2ReportTypeMap::containsKey).map(periodId2ReportTypeMap::get)
                .collect(Collectors.toSet());
        return selectedReportTypeIdSet.size() <= 1;
    }

    private Map<Long, String> loadPageDimId2TypeMap() {
        // Reads the template from the page's data entity and maps each visible page or filter
        // dimension id to its dimension number; the first entry wins for a repeated id.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject analysisTemplate = dataEntity.getDynamicObject("analysistemplate");
        DynamicObjectCollection dimSettingEntry = analysisTemplate.getDynamicObjectCollection("dimsettingentry");
        return dimSettingEntry.stream()
                .filter((dy) -> Objects.equals(dy.getString("dimbdtype"), "fpm_dimension"))
                .filter((dy) -> Objects.equals(dy.getString("type"), DimLocation.PAGE.getNumber())
                        || Objects.equals(dy.getString("type"), "filter"))
                .filter(dy -> !dy.getBoolean("ishide"))
                .collect(Collectors.toMap(key -> key.getLong("dim"), val -> val.getString("dimbd.number"), (a, b) -> a))
                ;
    }

    private DimLocation getDimLocation(DimensionType dimensionType) {
        // The dimension's location comes from its visible template entry; a "filter" location or a
        // missing entry is treated as PAGE.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject analysisTemplate = dataEntity.getDynamicObject("analysistemplate");
        DynamicObjectCollection dimSettingEntry = analysisTemplate.getDynamicObjectCollection("dimsettingentry");
        Optional<String> locationOpt = dimSettingEntry.stream()
                .filter((dy) -> Objects.equals(dy.getString("dimbdtype"), "fpm_dimension"))
                .filter(dy -> !dy.getBoolean("ishide"))
                .filter((dy) -> Objects.equals(dy.getString("dimbd.number"), dimensionType.getNumber()))
                .map((dy) -> dy.getString("type")).findAny();
        if (locationOpt.isPresent() && !Objects.equals(locationOpt.get(), "filter")) {
            return DimLocation.getByNumber(locationOpt.get());
        }

        return DimLocation.PAGE;
    }

    private Long getDimIdByTemplate(DimensionType dimensionType) {
        // Unlike getDimLocation, hidden entries are included here; the result is null when the
        // template has no entry for the type.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject analysisTemplate = dataEntity.getDynamicObject("analysistemplate");
        DynamicObjectCollection dimSettingEntry = analysisTemplate.getDynamicObjectCollection("dimsettingentry");
        Optional<Long> dimIdOpt = dimSettingEntry.stream()
                .filter((dy) -> Objects.equals(dy.getString("dimbdtype"), "fpm_dimension"))
                .filter((dy) -> Objects.equals(dy.getString("dimbd.number"), dimensionType.getNumber()))
                .map((dy) -> dy.getLong("dim")).findAny();
        return dimIdOpt.orElseGet(() -> null);
    }

    /**
     * 按层遍历行或列维度树，收集与选中区域相交的各层维度成员
     *
     * @return 每个维度对应一组选中成员
     */
    private List<Map<Long, ReportCalcVal>> getFixTemplateSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim, FormShowParameter formShowParameter) {
        // Walks the row or column dimension tree one level at a time and keeps, for each
        // dimension, the members whose span overlaps the selection from b1 to b2.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        // 维度在结果中的位置，以及该维度选中内容是否包含汇总数值
        Map<Long, Integer> selectedDimIdxMap = new HashMap<>(4);
        Map<Long, Boolean> dimIncludeSumMap = new HashMap<>(4);
        // 是否重复选中同一维度
        boolean containDetailReportType = false;
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // b1 and b2 are the selected start and end row for row trees, or start and end column for
        // column trees.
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
            boolean includeSum = false;
            // 数据在行则返回的是一行成员，数据在列则返回的是一列值的成员集合
            ReportCalcValTreeNode parentNode = queue.peek().getParent();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int a1 = isRowDim ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int a2 = isRowDim ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // A node outside the selection is skipped with its whole subtree, because its
                // children are never queued.
                if (b2 < a1 || b1 > a2) {
                    continue;
                }
                // 跳过 参照内容
                if (curr.getCalcVal().isReferenceCell()) {
                    continue;
                }
                // 子节点入队，下一层处理
                if (!CollectionUtils.isEmpty(curr.getChildren())) {
                    // Children of overlapping nodes are queued, so only branches that touch the
                    // selection are visited on the next level.
                    queue.addAll(curr.getChildren());
                }
                // 跳过汇总列
                if (Objects.isNull(curr.getCalcVal().getValue()) && curr.getCalcVal().isSummary()) {
                    // 标记当前列 包含汇总列数据
                    includeSum = true;
                } else if (Objects.nonNull(curr.getCalcVal().getValue())) {
                    // A member appearing several times in one level keeps its first calc value.
                    dimMemberMap.putIfAbsent((Long) curr.getCalcVal().getValue(), curr.getCalcVal());
                }
            }
            // 只选中了小计时，取父节点下的全部成员
            if (CollectionUtils.isEmpty(dimMemberMap) && includeSum) {
                // When a level hit only subtotals, every valued non-reference child of that parent
                // is taken, so a selected subtotal stands for all the members it sums.
                dimMemberMap = parentNode.getChildren().stream()
                        .filter(node -> !node.getCalcVal().isReferenceCell())
                        .filter(node -> Objects.nonNull(node.getCalcVal().getValue()))
                        .collect(Collectors.toMap(key -> (Long) key.getCalcVal().getValue(), ReportCalcValTreeNode::getCalcVal));
            }
            if (CollectionUtils.isEmpty(dimMemberMap)) {
                // 无分析数据行-不回写
                continue;
            }
            // The level's dimension is taken from any one of its members, so each level is treated
            // as a single dimension.
            Long dimensionId = dimMemberMap.values().stream().findAny().get().getDimensionId();
            // A dimension met again on a later level is not added twice; this marks
            // containDetailReportType instead.
            if (Objects.nonNull(selectedDimIdxMap.get(dimensionId))) {
                // 选择的多次包含同一个维度的数据,仅响应一次
                containDetailReportType = true;
            } else {
                selectedDimNodeList.add(dimMemberMap);
                // 已有维度位置后移，新维度位置置0
                selectedDimIdxMap.forEach((k, v) -> selectedDimIdxMap.put(k, selectedDimIdxMap.get(k) + 1));
                selectedDimIdxMap.put(dimensionId, 0);
            }
            // The include-sum flag of a dimension is overwritten by its latest level.
            dimIncludeSumMap.put(dimensionId, includeSum);
        }
        // Flags from an earlier call on the same parameter are merged, so the row call and then
        // the column call both contribute to one map.
        Map<Long, Boolean> existDimIncludeSumMap = (Map<Long, Boolean>) formShowParameter.getCustomParam("dimIncludeSumMap");
        if (Objects.isNull(existDimIncludeSumMap)) {
            formShowParameter.setCustomParam("dimIncludeSumMap", dimIncludeSumMap);
        } else {
            existDimIncludeSumMap.putAll(dimIncludeSumMap);
            formShowParameter.setCustomParam("dimIncludeSumMap", existDimIncludeSumMap);
        }
        if (!isRowDim) {
            // Only the column call writes containdetailreporttype, so the column traversal sets
            // its value.
            formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        }
        return selectedDimNodeList;
    }

    /**
     * 明细模板下按选中行取各主维度的成员值
     *
     * @param meta 单元格元数据
     * @param isRowDim 是否取行维度
     * @return 每个维度对应一组选中成员
     */
    private List<Map<Long, ReportCalcVal>> getDetailTempSelectedDim4LinkSearch(CacheCellMeta meta, boolean isRowDim) {
        // 明细模板 只在列维度
        if (isRowDim) {
            // Detail templates have no row dimension tree to link on, so the row list is always
            // empty.
            return new LinkedList<>();
        }
        // Builds one member map per main-dimension column, taking each selected row's value from
        // the per-row cache written by refreshBook.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        LinkedList<Map<Long, ReportCalcVal>> selectedDimNodeList = new LinkedList<>();
        // 选取列对应的成员
        List<ReportCalcValTreeNode> colDimAllMemberList = meta.getColDimTree().getRoot().getAllChildren();
        // 提取主维度维度Id
        Map<String, Object> filterItemMap = this.loadFilterItemMapCache();
        DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
        DynamicObjectCollection dimSettingEntry = analysisTemplate.getDynamicObjectCollection("dimsettingentry");
        // Only template entries of the fpm_dimension type count as main dimensions here.
        Set<Long> dimIdSet = dimSettingEntry.stream()
                .filter((dy) -> Objects.equals(dy.getString("dimbdtype"), "fpm_dimension"))
                .map((dy) -> dy.getLong("dim"))
                .collect(Collectors.toSet());
        Map<Integer, List<Long>> detailReportPerRowMainDimValMap = FpmPageCacheHelper.getCacheData(this.getView(),
                "cache:detailreport:perrow:maindimval:map", Map.class);
        // 当前维度值在每行维度值列表中的位置
        int dimValIdx = 0;
        for (ReportCalcValTreeNode calcValTreeNode : colDimAllMemberList) {
            if (Objects.isNull(calcValTreeNode.getCalcVal()) ||
                    Objects.isNull(calcValTreeNode.getCalcVal().getDimensionId()) ||
                    !dimIdSet.contains(calcValTreeNode.getCalcVal().getDimensionId())) {
                continue;
            }
            Map<Long, ReportCalcVal> dimMemberMap = new HashMap<>(4);
            for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
                // Selected rows without cached values, such as title rows, add nothing.
                if (!detailReportPerRowMainDimValMap.containsKey(i) || detailReportPerRowMainDimValMap.get(i).isEmpty()) {
                    continue;
                }
                Long dimVal = detailReportPerRowMainDimValMap.get(i).get(dimValIdx);
                ReportCalcVal reportCalcVal = new ReportCalcVal();
                reportCalcVal.setDimensionId(calcValTreeNode.getCalcVal().getDimensionId());
                reportCalcVal.setValue(dimVal);
                dimMemberMap.put(dimVal, reportCalcVal);
            }
            ++dimValIdx;
            selectedDimNodeList.add(dimMemberMap);
        }
        return selectedDimNodeList;
    }

    /**
     * 构造联查过滤-页面区域维度成员
     *
     * @return 页面及过滤区域维度所选成员 ID 的集合
     */
    private List<Long> getPageDimMemberIds(Map<String, Object> filterItemMap) {
        // Collects the ids of members selected in page and filter dimensions, taken from the
        // cached search filter.
        List<Long> pageDimMemberIds = new ArrayList<>(10);
        Map<Long, String> pageDimId2TypeMap = this.loadPageDimId2TypeMap();
        Map<String, Dimension> customControlDimensionMap = FpmPageCacheHelper.getCacheData(this.getView(), "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP", Map.class);
        pageDimId2TypeMap.forEach((dimId, dimType) -> {
            String prop = null;
            // Standard dimensions map to their fixed field; others are matched to the custom slot
            // whose cached dimension id equals the page dimension id.
            if (DIMENSION_CONTROL_MAP.containsKey(dimType)) {
                prop = DIMENSION_CONTROL_MAP.get(dimType);
            } else {
                for (Map.Entry<String, Dimension> customControlEntry : customControlDimensionMap.entrySet()) {
                    Dimension customDim = customControlEntry.getValue();
                    if (Objects.equals(dimId, customDim.getId())) {
                        prop = customControlEntry.getKey();
                        break;
                    }
                }
            }
            // Dimensions with no matching field, or with an empty selection, add no ids.
            if (Objects.nonNull(prop)) {
                DynamicObjectCollection pageDimMemberDyColl = (DynamicObjectCollection) filterItemMap.get(prop);
                if (EmptyUtil.isNoEmpty(pageDimMemberDyColl)) {
                    pageDimMemberDyColl.stream().map(dy -> dy.getLong("id")).forEach(pageDimMemberIds::add);
                }
            }
        });
        return pageDimMemberIds;
    }

    private Set<Long> getSelectedDimValSet(DimensionType dimensionType, List<Map<Long, ReportCalcVal>> selectedRowDimList,
                                           List<Map<Long, ReportCalcVal>> selectedColDimList) {
        // Custom dimensions give an empty set here.
        if (dimensionType.isCustomDim()) {
            return new HashSet<>(0);
        }
        Map<String, Object> filterItemMap = this.loadFilterItemMapCache();
        DimLocation dimLocation = getDimLocation(dimensionType);
        Long systemId = ((DynamicObject) filterItemMap.get("bodysystem")).getLong("id");
        // A page location also covers filter and absent dimensions, so the searched filter values
        // are used directly.
        if (dimLocation == DimLocation.PAGE) {
            DynamicObjectCollection dimMemberDyColl = (DynamicObjectCollection) filterItemMap.get(DIMENSION_CONTROL_MAP.get(dimensionType.getNumber()));
            if (EmptyUtil.isEmpty(dimMemberDyColl) && dimensionType == DimensionType.ORG) {
                // An empty organisation filter falls back to the top members of the user's
                // permitted organisations.
                return this.loadDefaultOrgIds(systemId);
            } else if (EmptyUtil.isEmpty(dimMemberDyColl)) {
                QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                        .and("dimtype", "=", dimensionType.getNumber())
                        .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
                // Any other empty page dimension falls back to all enabled members of that
                // dimension type in the system.
                List<Object> allMemberIds = QueryServiceHelper.queryPrimaryKeys("fpm_member", qFilter.toArray(), null, -1);
                return allMemberIds.stream().map(o -> (Long) o).collect(Collectors.toSet());
            } else {
                return dimMemberDyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            }
        } else {
            Long dimId = this.getDimIdByTemplate(dimensionType);
            List<Map<Long, ReportCalcVal>> selectedDimList;
            if (dimLocation == DimLocation.ROW) {
                selectedDimList = selectedRowDimList;
            } else {
                selectedDimList = selectedColDimList;
            }
            // For row or column dimensions, the members of the template's dimension id are taken
            // from the matching selected list.
            Set<Long> selectedDimValSet = selectedDimList.stream()
                    .map(Map::values).flatMap(Collection::stream).filter(Objects::nonNull)
                    .filter(calcVal -> Objects.equals(calcVal.getDimensionId(), dimId))
                    .map(ReportCalcVal::getValue).map(o -> (Long) o).collect(Collectors.toSet());
            DynamicObject analysisTemplate = (DynamicObject) filterItemMap.get("analysistemplate");
            boolean isDetail = !this.isFix(analysisTemplate);
            if (dimensionType == DimensionType.PERIOD && isDetail) {
                DynamicObject reportTypeDy = (DynamicObject) filterItemMap.get("reporttypesingle");
                // For detail templates whose report type has an orgreporttype, each selected
                // period is replaced by its parent when that parent is in the same dimension. For
                // example, periods p1 and p2 with parent q give {q}, while a period with no parent
                // stays as it is.
                if (EmptyUtil.isNoEmpty(reportTypeDy.getString("orgreporttype"))) {
                    // 编报类型存在明细编报类型时，选中的期间收敛为其上级期间
                    QFilter qFilter = new QFilter("bodysystem", "=", systemId).and("dimension", "=", dimId)
                            .and("dimtype", "=", DimensionType.PERIOD.getNumber());
                    DynamicObjectCollection allMemberDyColl = QueryServiceHelper.query("fpm_member",
                            String.join(",", "id", "parent.id", "enable"), qFilter.toArray());
                    Map<Long, DynamicObject> dimMemberMap = allMemberDyColl.stream()
                            .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
                    Set<Long> parentIdSet = new HashSet<>(selectedDimValSet.size());
                    for (Long memberId : selectedDimValSet) {
                        DynamicObject dimMember = dimMemberMap.get(memberId);
                        Long parentId = dimMember.getLong("parent.id");
                        if (EmptyUtil.isNoEmpty(parentId) && dimMemberMap.containsKey(parentId)) {
                            parentIdSet.add(parentId);
                        } else {
                            parentIdSet.add(memberId);
                        }
                    }
                    return parentIdSet;
                }
            }

            return selectedDimValSet;
        }
    }

    private Set<Long> loadDefaultOrgIds(Long systemId) {
        // Returns the highest permitted ancestor of each permitted organisation member of the
        // system.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimensionType.ORG.getNumber());
        DynamicObjectCollection allMemberDyColl = QueryServiceHelper.query("fpm_member",
                String.join(",", "id", "parent.id", "enable"), qFilter.toArray());
        Map<Long, DynamicObject> dimMemberMap = allMemberDyColl.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
        List<Long> authOrgList = ModelHelper.getOrgAuthScope("fpm", "fpm_synthesisquery");
        // Scope holds the user's permitted organisations that are enabled members of the system's
        // organisation dimension.
        Set<Long> memberScope = authOrgList.stream().filter(dimMemberMap::containsKey)
                .map(dimMemberMap::get)
                .filter(dy -> Objects.equals(dy.getString("enable"), BaseEnableEnum.ENABLE.getValue()))
                .map((dy) -> dy.getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> parentIdSet = new HashSet<>(memberScope.size());
        for (Long memberId : memberScope) {
            DynamicObject dimMember = dimMemberMap.get(memberId);
            Long parentId = dimMember.getLong("parent.id");
            DynamicObject currentExist = dimMember;
            DynamicObject parent;
            // Climbs the full parent chain, including ancestors outside scope, and remembers the
            // highest ancestor still in scope. For example, with scope {A, B, C} and C under B
            // under A, C climbs to A; a member D whose ancestors are all outside scope stays D.
            while (EmptyUtil.isNoEmpty(parentId) && dimMemberMap.containsKey(parentId)) {
                parent = dimMemberMap.get(parentId);
                if (memberScope.contains(parentId)) {
                    currentExist = parent;
                }
                parentId = parent.getLong("parent.id");
            }
            Long topIdFormMemberScope = currentExist.getLong("id");
            parentIdSet.add(topIdFormMemberScope);
        }

        return parentIdSet;
    }

    private Long getSelectedReportTypeId(boolean isFixTemplate, DynamicObjectCollection periodDyCollInFilterItem,
                                         Set<Long> selectedPeriodIdSet) {
        // Maps each searched period to its report type; the first entry wins for a repeated id.
        Map<Long, Long> periodId2ReportTypeMap = periodDyCollInFilterItem.stream()
                .collect(Collectors.toMap((dy) -> dy.getLong("id"), (dy) -> dy.getLong("reporttype.id"), (a, b) -> a));

        if (isFixTemplate) {
            // For FIX templates the type of any selected period is used; the multi-type check
            // earlier keeps the selected periods to a single type.
            return selectedPeriodIdSet.stream().map(periodId2ReportTypeMap::get).findAny().get();
        }
        // Other templates use the type of any searched period, since they search with a single
        // report type.
        return periodId2ReportTypeMap.values().stream().findAny().get();
    }

    public void linkSearchAnalyseReport(SpreadEvent spreadEvent) {
        // Only FIX templates get this menu item in refreshBook, and the member selection below
        // always uses the FIX traversal.
        SpreadSelector spreadSelector = this.getSpreadSelector();
        int selectedStartCol = spreadSelector.getStartCol();
        int selectedEndCol = spreadSelector.getEndCol();
        int selectedStartRow = spreadSelector.getStartRow();
        int selectedEndRow = spreadSelector.getEndRow();
        // 获取当前界面上的选中区域的部分
        Map<Integer, Set<Integer>> currentColRows = this.getCurrentColRows(spreadSelector);
        // The map is empty only when the selection spans no column.
        if (currentColRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选中数据，请至少选择一个单元格。", "ReportPlanSumPlugin_7", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        // 数据选择 可能存在 几种情况
        // 行跨度大于1
        // 无法联查情况（未命中基础度量）
        // 选中内容包含 行标题（包括参照区域）
        // 列中不包括明细维度列的汇总列，不包含视作维度的列
        Map<String, Object> filterItemMap = this.loadFilterItemMapCache();
        CacheCellMeta cacheCellMeta = getCellDS().getMeta();
        if (cacheCellMeta == null) {
            return;
        }

        List<ReportCalcValTreeNode> colDimAllMemberList = cacheCellMeta.getColDimTree().getRoot().getAllChildren();
        // 明细维度汇总数值，行标题区域的数值 不可操作
        ReportCalcTree rowDimTree = getCellDS().getMeta().getRowDimTree();
        List<ReportCalcValTreeNode> rowDimAllMemberList = Objects.nonNull(rowDimTree) ?
                rowDimTree.getRoot().getAllChildren() : new ArrayList<>(0);

        IntPredicate selectedSummaryRowPredicate = ReportHelper.getSummaryRowPredicate(rowDimAllMemberList);
        IntPredicate selectedSummaryColPredicate = ReportHelper.getSummaryColPredicate(colDimAllMemberList);
        IntPredicate selectedRemarkColPredicate = ReportHelper.getRemarkColPredicate(colDimAllMemberList);

        boolean onlySelectSummary = false;
        // Scans the selected cells against summary rows and summary or remark columns; when the
        // flag ends true, the tip is shown and nothing opens.
        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                if (selectedSummaryRowPredicate.test(i) ||
                        selectedSummaryColPredicate.or(selectedRemarkColPredicate).test(j)) {
                    onlySelectSummary = true;
                } else {
                    onlySelectSummary = false;
                    break;
                }
            }
        }

        if (onlySelectSummary) {
            String tips = ResManager.loadKDString("查询失败，请选择含“计划额度、预占用额度、已执行额度”基础度量在内的非小计的数值操作多维查询分析。",
                    "ReportLinkExecRecordPlugin_5", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }

        Set<String> metricTypeSet = Sets.newHashSet(TemplateMetricType.PLANAMT.getCode(), TemplateMetricType.LOCKAMT.getCode(), TemplateMetricType.ACTMAT.getCode());
        Set<Long> metricIdSet = ((DynamicObjectCollection)filterItemMap.get("metricmember")).stream()
                .filter(dy -> metricTypeSet.contains(dy.getString("metricpresettype"))).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        Set<Integer> metricColSet = new HashSet<>(2, 1.0F);
        // 被基础度量覆盖到的列
        colDimAllMemberList.stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter((calcVal) -> EmptyUtil.isNoEmpty(calcVal.getValue()))
                // 不包含汇总列
                .filter(i -> !selectedSummaryColPredicate.or(selectedRemarkColPredicate).test(i.getCol()))
                .filter((calcVal) -> metricIdSet.contains(calcVal.getValue()))
                .forEach((calcVal) -> IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol()).forEach(metricColSet::add));

        boolean noneDateCell = selectedStartRow < cacheCellMeta.getRowOffSet() || selectedEndRow > cacheCellMeta.getMaxRow();
        boolean noneCover = IntStream.rangeClosed(selectedStartCol, selectedEndCol).noneMatch(metricColSet::contains);
        // 没选中数据行 或 没有基础度量列被选中  报错
        if (noneDateCell || noneCover) {
            String tips = ResManager.loadKDString("查询失败，请选择含“计划额度、预占用额度、已执行额度”基础度量在内的非小计的数值操作多维查询分析。",
                    "ReportLinkExecRecordPlugin_5", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }

        // Any selection spanning more than one row is rejected.
        if (selectedEndRow - selectedStartRow > 0) {
            String tips = ResManager.loadKDString("请选择同一行的连续单元格进行查询分析。",
                    "ReportLinkExecRecordPlugin_6", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }

        // 只能选择一个编报类型对应的所有期间，同执行记录
        if (!this.validateSelectedMultiplyReportType(filterItemMap, cacheCellMeta)) {
            String tips = ResManager.loadKDString("不支持同时选择多个不同期间类型的数据进行联查，请重新选择查询范围。", "FPM-E-262512", "tmc-fpm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }

        FormShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("fpm_linkanalysereport");
        // The row and column traversals write their include-sum flags and contain-detail value
        // into this new form's parameters.
        List<Map<Long, ReportCalcVal>> selectedRowDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), true, formShowParameter);
        List<Map<Long, ReportCalcVal>> selectedColDimList = getFixTemplateSelectedDim4LinkSearch(getCellDS().getMeta(), false, formShowParameter);
        formShowParameter.setCustomParam("selectedRowDimList", selectedRowDimList);
        formShowParameter.setCustomParam("selectedColDimList", selectedColDimList);

        // Keys are dimension ids from the current filter fields, which handleCaptionAndOrgParam
        // uses when no organisation is selected in the sheet.
        Map<Long, List<Long>> filterDimMemberIds = this.getFilterDimMemberIds();
        formShowParameter.setCustomParam("filterDimMemberIds", filterDimMemberIds);
        this.handleCaptionAndOrgParam(formShowParameter, selectedRowDimList, selectedColDimList, filterDimMemberIds);

        // Read with true before the body system is taken from the current data entity.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        formShowParameter.setCustomParam("bodysystem", dataEntity.getDynamicObject("bodysystem").getPkValue());
        Set<Long> periodIdSet = getSelectedDimValSet(DimensionType.PERIOD, selectedRowDimList, selectedColDimList);
        DynamicObjectCollection periodDyColl = (DynamicObjectCollection) filterItemMap.get("period");
        // true selects the FIX rule, so the report type comes from a selected period.
        Long reportTypeId = this.getSelectedReportTypeId(true, periodDyColl, periodIdSet);
        formShowParameter.setCustomParam("reporttype", reportTypeId);
        formShowParameter.setCustomParam("period", periodIdSet);

        formShowParameter.setCustomParam("amountunit", this.getModel().getValue("amountunit"));
        // The exchange-rate table and date were stored by search and are passed only when present.
        DynamicObject exRateTableDy = (DynamicObject) this.getView().getModel().getValue("exratetable");
        Optional.ofNullable(exRateTableDy).ifPresent(dy -> formShowParameter.setCustomParam("exratetable", exRateTableDy.getPkValue()));
        Date exchangeRateDate = (Date) this.getView().getModel().getValue("exchangeratedate");
        Optional.ofNullable(exchangeRateDate).ifPresent(date -> formShowParameter.setCustomParam("exchangeratedate", exchangeRateDate));

        boolean containDetailReportType = (boolean) filterItemMap.get("containdetailreporttype");
        formShowParameter.setCustomParam("containdetailreporttype", containDetailReportType);
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("reportcurrency");
        // The report currency is read from the model; checkBeforeSearch requires it for FIX
        // templates.
        formShowParameter.setCustomParam("reportcurrency", currencyObj.getPkValue());
        boolean displayCurrency = (boolean) this.getModel().getValue("distinctcurrency");
        formShowParameter.setCustomParam("distinctcurrency", displayCurrency);

        DynamicObjectCollection metricMember = (DynamicObjectCollection) this.getModel().getValue("metricmember");
        // Metric ids are taken from the base data objects behind the current selection.
        List<Long> metricIds = metricMember.stream().map(i -> i.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        formShowParameter.setCustomParam("metric", metricIds.toArray());

        formShowParameter.setCustomParam("parenttype", AnalysisReportType.SYNTHESIS.getNumber());
        String innerOffsetStatus = (String) this.getModel().getValue("internaloffsetstate");
        formShowParameter.setCustomParam("internaloffsetstate", innerOffsetStatus);
        String planStatus = (String) this.getModel().getValue("planstatus");
        formShowParameter.setCustomParam("planstatus", planStatus);
        String billStatus = (String) this.getModel().getValue("billstatus");
        formShowParameter.setCustomParam("billstatus", billStatus);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 构造联查页面标题，并设置编报主体参数
     *
     * @param formShowParameter 联查页面参数
     * @param selectedRowDimList 选中的行维度成员
     * @param selectedColDimList 选中的列维度成员
     * @param filterDimMemberIds 过滤条件中的维度成员
     */
    private void handleCaptionAndOrgParam(FormShowParameter formShowParameter, List<Map<Long, ReportCalcVal>> selectedRowDimList,
                                          List<Map<Long, ReportCalcVal>> selectedColDimList, Map<Long, List<Long>> filterDimMemberIds) {
        String orgName;
        // The organisation source is, in order: the sheet's selected rows, the selected columns,
        // then the filter fields; with no organisation filter, the first permitted members are
        // used.
        DynamicObjectCollection reportOrgColl = (DynamicObjectCollection) this.getModel().getValue("org");
        if (CollectionUtils.isEmpty(reportOrgColl)) {
            // With no organisation filter, the system is read from the report data manager that
            // the page cache holds under the synthesis-type key.
            String jsonKey = String.format("%s_analysereportdatamanager_cache", AnalysisReportType.SYNTHESIS.getNumber());
            String parentManagerJson = this.getView().getPageCache().get(jsonKey);
            ReportDataManagerV2 manager = FpmSerializeUtil.deserialize(parentManagerJson, ReportDataManagerV2.class);
            FundPlanSystem system = manager.getSystem();

            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_synthesisquery");
            Set<Long> orgIdSet = new HashSet<>(orgIds);
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            // Keeps the permitted members of the organisation dimension, sorted by sort code.
            List<DimMember> authOrgList = orgDim.getAllDimMemberList().stream()
                    .filter(i -> orgIdSet.contains(i.getId()))
                    .sorted(Comparator.comparing(DimMember::getSortCode)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(authOrgList)) {
                // 有权限的组织都不在维度成员中时，取最高层成员作为默认值
                DimMember topLevelOrg = orgDim.getMemberList().get(0);
                orgName = topLevelOrg.getName();
                List<Long> orgMemberValList = Collections.singletonList(topLevelOrg.getId());
                String caption = String.format(ResManager.loadKDString("查询分析-%1$s", "ReportPlanSummaryPlugin_3",
                        "tmc-fpm-formplugin", new Object[0]), orgName);
                formShowParameter.setCaption(caption);
                formShowParameter.setCustomParam("org", orgMemberValList);
                return;
            }
            // Takes the smallest level among permitted members. For example, members at levels 2,
            // 2 and 3 give level 2; both level-2 members are passed, and the caption uses the one
            // with the lower sort code.
            final Integer minLevel = authOrgList.stream().map(DimMember::getLevel).min(Comparator.comparing(i -> i)).orElse(0);
            Map<Integer, List<DimMember>> authOrgMap = authOrgList.stream().collect(Collectors.groupingBy(DimMember::getLevel));
            List<DimMember> dimMembers = authOrgMap.get(minLevel);
            dimMembers = dimMembers.stream().sorted(Comparator.comparing(DimMember::getSortCode)).collect(Collectors.toList());
            DimMember member = dimMembers.get(0);
            orgName = member.getName();
            List<Long> orgMemberValList = dimMembers.stream().map(DimMember::getId).collect(Collectors.toList());
            String caption = String.format(ResManager.loadKDString("查询分析-%1$s", "ReportPlanSummaryPlugin_3",
                    "tmc-fpm-formplugin", new Object[0]), orgName);
            formShowParameter.setCaption(caption);
            formShowParameter.setCustomParam("org", orgMemberValList);
            return;
        }
        Map<Long, DynamicObject> reportOrgMap = reportOrgColl.stream().map(i -> i.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (a, b) -> a));
        // 提取编报主体维 ID
        Long dimId = reportOrgColl.get(0).getDynamicObject("fbasedataid").getLong("dimension.id");
        List<Long> orgMemberValList = selectedRowDimList.stream().map(Map::values).flatMap(Collection::stream)
                .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                .map(obj -> (Long) obj.getValue()).collect(Collectors.toList());
        // Organisations on the selected rows win; the caption uses the first row value looked up
        // among the filter organisations.
        if (!CollectionUtils.isEmpty(orgMemberValList)) {
            DynamicObject targetOrg = reportOrgMap.get(orgMemberValList.get(0));
            orgName = targetOrg.getString("name");
            String caption = String.format(ResManager.loadKDString("查询分析-%1$s", "ReportPlanSummaryPlugin_3",
                    "tmc-fpm-formplugin", new Object[0]), orgName);
            formShowParameter.setCaption(caption);
            formShowParameter.setCustomParam("org", orgMemberValList);
            return;
        }

        orgMemberValList = selectedColDimList.stream().map(Map::values).flatMap(Collection::stream)
                .filter(obj -> dimId.compareTo(obj.getDimensionId()) == 0)
                .map(obj -> (Long) obj.getValue()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgMemberValList)) {
            // When neither rows nor columns carry an organisation, the ids from the filter fields
            // are used.
            orgMemberValList = filterDimMemberIds.get(dimId);
        }
        Set<Long> orgSet = new HashSet<>(orgMemberValList);
        final Integer minLevel = reportOrgColl.stream().filter(i -> orgSet.contains(i.getDynamicObject("fbasedataid").getLong("id")))
                .map(i -> i.getDynamicObject("fbasedataid").getInt("level")).min(Comparator.comparing(i -> i)).orElse(0);
        // The members are sorted by sort code before grouping, so each level list keeps that order
        // and the caption uses the lowest sort code at the smallest level.
        Map<Integer, List<DynamicObject>> selectLevelMemberMap = reportOrgColl.stream().map(i -> i.getDynamicObject("fbasedataid"))
                .filter(i -> orgSet.contains(i.getLong("id"))).sorted(Comparator.comparing(i -> i.getString("sortcode")))
                .collect(Collectors.groupingBy(i -> i.getInt("level")));
        List<DynamicObject> minLevelOrgList = selectLevelMemberMap.get(minLevel);
        DynamicObject targetOrg = minLevelOrgList.get(0);
        orgName = targetOrg.getString("name");
        String caption = String.format(ResManager.loadKDString("查询分析-%1$s", "ReportPlanSummaryPlugin_3",
                "tmc-fpm-formplugin", new Object[0]), orgName);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("org", orgMemberValList);
    }

    private Map<Long, List<Long>> getFilterDimMemberIds() {
        // Merges each filter field's members keyed by dimension id; the fields belong to different
        // dimensions, so their keys stay apart.
        Map<Long, List<Long>> result = new HashMap<>(8);
        Map<Long, List<Long>> orgMap = this.getMultiBaseMemberId("org");
        result.putAll(orgMap);

        Map<Long, List<Long>> subjectMap = this.getMultiBaseMemberId("subjects");
        result.putAll(subjectMap);

        Map<Long, List<Long>> currencyMap = this.getMultiBaseMemberId("currency");
        result.putAll(currencyMap);

        Map<Long, List<Long>> companyMap = this.getMultiBaseMemberId("company");
        result.putAll(companyMap);

        Map<Long, List<Long>> settleMap = this.getMultiBaseMemberId("settlementmethod");
        result.putAll(settleMap);

        Map<Long, List<Long>> customOneMap = this.getMultiBaseMemberId("custommember1");
        Map<Long, List<Long>> customTwoMap = this.getMultiBaseMemberId("custommember2");
        Map<Long, List<Long>> customThreeMap = this.getMultiBaseMemberId("custommember3");
        result.putAll(customOneMap);
        result.putAll(customTwoMap);
        result.putAll(customThreeMap);

        return result;
    }

    private Map<Long, List<Long>> getMultiBaseMemberId(String colName) {
        // Groups the ids of the selected members by their dimension id; an empty field gives an
        // empty map.
        DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue(colName);
        if (CollectionUtils.isEmpty(memberColl)) {
            return new HashMap<>(1);
        }
        return memberColl.stream().map(i -> i.getDynamicObject("fbasedataid"))
                .collect(Collectors.groupingBy(i -> i.getLong("dimension.id"),
                        Collectors.mapping(i -> i.getLong("id"), Collectors.toList())));
    }


    private Map<Integer, Set<Integer>> getCurrentColRows(SpreadSelector spreadSelector) {
        // Maps each selected column to the set of selected rows. For example, rows 3 to 4 and
        // columns 5 to 6 give {5: {3, 4}, 6: {3, 4}}.
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        int startCol = spreadSelector.getStartCol();
        int endCol = spreadSelector.getEndCol();
        Map<Integer, Set<Integer>> colRows = new HashMap<>(4);
        for (int i = startCol; i <= endCol; i++) {
            Set<Integer> rows = colRows.computeIfAbsent(i, (key) -> new HashSet<>(8));
            for (int j = startRow; j <= endRow; j++) {
                rows.add(j);
            }
        }
        return colRows;
    }
}
