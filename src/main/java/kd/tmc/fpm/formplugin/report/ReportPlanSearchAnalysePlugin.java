/*
 * Drives the filter header of a linked query-analysis report page. It fills the filter fields from
 * the parameters passed by a parent analysis page and from where each dimension sits on the report
 * template (page, row or column). On each search it checks the filters, packs them into an
 * AnalysisHeader and hands that to the analysis report controller, which draws the result into the
 * spread control. State is shared through a ReportSearchCache (fund plan system plus template).
 * That cache is built once from the parent page's serialized data manager and then kept in this
 * page's cache. afterCreateNewData fills the fields first and only then starts the first search.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanSearchAnalyseFormsExportImpl;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.property.ReportPlanSearchAnalyseProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.formplugin.domain.report.ReportSearchCache;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表-查询分析头插件
 */
public class ReportPlanSearchAnalysePlugin extends AbstractSpreadPlugin implements SearchListener, IAnalysisReportManageView {

    /**
     * Created on first use by getOrCreateReportController with this plugin as its view, then
     * reused for later searches on the same plugin instance.
     */
    private IAnalysisReportManageController controller;
    /**
     * Created on first use by getCellDS from a page-cache service keyed by this page id. It
     * supplies the empty-value rows that the hide/show empty row operations act on.
     */
    private CellDataSource cellDS;

    /**
     * Key of the spread control that the inherited spread plumbing and SpreadCommandInvoker
     * operate on.
     */
    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Passes a spread JSON description straight to the command invoker, which rebuilds the whole
     * spread from it.
     */
    public void rebuildSpreadJs(String json) {
        getSpreadCommandInvoker().rebuildSpread(json);
    }

    /**
     * Creates the controller only when the field is still null, so repeated searches reuse one
     * controller and whatever state it keeps.
     */
    protected IAnalysisReportManageController getOrCreateReportController() {
        if (null == controller) {
            controller = new AnalysisReportManageController(this);
        }
        return controller;
    }

    /**
     * Runs on each page request, before data events. It wires this plugin as the search listener
     * of the report filter, so clicking search on the filter ends in search(SearchEvent). It also
     * adds the shared before/after F7 listeners to every key in F7_SIGN_LIST. Field visibility is
     * then preset from the cached system, with initValue false, so only captions and listeners are
     * set here and no values are written.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The filter control key must match the one used again in afterCreateNewData and
        // propertyChanged, because all of them drive the same search.
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this);

        // 过滤条件添加F7过滤监听器
        ReportPlanSearchAnalyseProp.F7_SIGN_LIST.forEach(key -> this.<BasedataEdit>getControl(key).addBeforeF7SelectListener(getBeforeF7SelectListener()));
        // Each field gets its own AfterF7SelectListener instance. All instances behave alike
        // because they branch on the source control key.
        ReportPlanSearchAnalyseProp.F7_SIGN_LIST.forEach(key -> this.<BasedataEdit>getControl(key).addAfterF7SelectListener(getAfterF7SelectListener()));

        // When neither the parent page nor this page holds a search cache, there is no system or
        // template to work from, so the dimension fields keep their designer defaults.
        ReportSearchCache searchCache = getReportSearchCache();
        if (Objects.isNull(searchCache)) {
            return;
        }
        // 设置公司、结算方式和自定义维度的可见性
        presetCustomDimensionVisible(searchCache.getSystem(), searchCache, false);
    }

    /**
     * Runs only when the page was opened from a parent page with custom parameters. The order is
     * fixed. Plain header fields are written first. The report type comes before the
     * contain-detail switch, because the switch reads the report type. dimtype is set to ORG
     * before the dimension presets. The toolbar, field visibility and custom dimension values
     * follow. The last step triggers the first search.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Every value copied below comes from the parent's custom parameters, so the parent must
        // supply them under these exact keys.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //首次打开时自动查询分析
        if (!Objects.isNull(formShowParameter.getParentPageId()) && !Objects.isNull(formShowParameter.getCustomParams()) && formShowParameter.getCustomParams().size() >= 1) {
            String parentViewType = (String) formShowParameter.getCustomParam("parenttype");
            getModel().setValue("parenttype", parentViewType);
            getModel().setValue("bodysystem", formShowParameter.getCustomParam("bodysystem"));
            getModel().setValue("reporttype", formShowParameter.getCustomParam("reporttype"));

            // 期间硬反写
            List<Object> periodIds = new ArrayList<>((Collection)formShowParameter.getCustomParam("period"));
            // Period ids are written as a multi-value array. handleDimensionByLocation("period",
            // ...) further down may overwrite them when the period dimension sits on the template.
            getModel().setValue("period", periodIds.toArray());
            // Reads the reporttype just written above, so that setValue must happen first for this
            // object to be non-null.
            DynamicObject reportType = getModel().getDataEntity().getDynamicObject("reporttype");
            String detailReportType = reportType.getString("orgreporttype");
            // The contain-detail option is enabled only when the report type names a detail report
            // type with non-blank text. For example, "  " trims to empty and disables it.
            boolean containDetail = EmptyUtil.isNoEmpty(detailReportType.trim());
            this.getView().setEnable(containDetail, "containdetailreporttype");

            // The cast unboxes, so the parent must pass this parameter as a Boolean.
            boolean containDetailType = (boolean) formShowParameter.getCustomParam("containdetailreporttype");
            getModel().setValue("containdetailreporttype", containDetailType);

            String amountUnit = (String)formShowParameter.getCustomParam("amountunit");
            getModel().setValue("amountunit", amountUnit);

            // 非必填，汇率表有值则填充
            Optional.ofNullable(formShowParameter.getCustomParam("exratetable"))
                    .ifPresent(id -> getModel().setValue("exratetable", id));

            // 非必填，汇率日期有值则填充
            Optional.ofNullable(formShowParameter.getCustomParam("exchangeratedate"))
                    .ifPresent(exchangeRateDate -> getModel().setValue("exchangeratedate", exchangeRateDate));

            // dimtype must be set before the dimension presets below. For column-placed
            // dimensions, handleDimensionByLocation compares the dimension number against this
            // value. For example, with org on the columns and dimtype = org, only one org member
            // is preselected.
            getModel().setValue("dimtype", DimsionEnums.ORG.getNumber());
            // The cache is read after the header fields are set, because getReportSearchCache
            // reads parenttype from the model to build its key.
            ReportSearchCache searchCache = getReportSearchCache();
            if (Objects.isNull(searchCache)) {
                return;
            }
            // All remaining presets resolve dimensions through this system and place them using
            // the cached template.
            FundPlanSystem system = searchCache.getSystem();

            // 获取并设置默认的组织维度成员
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            this.handleDimensionByLocation("org", orgDim, searchCache);

            // 获取并设置默认的科目维度成员
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            this.handleDimensionByLocation("subjects", subjectDim, searchCache);

            // 获取并设置默认的期间维度成员
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            this.handleDimensionByLocation("period", periodDim, searchCache);

            // 参数反写 begin
            //获取自定义参数
            @SuppressWarnings("unchecked")
            Map<Long, List<Long>> selectedPageDimList = (Map<Long, List<Long>>) formShowParameter.getCustomParam("filterDimMemberIds");
            // 报表币种
            getModel().setValue("reportcurrency", formShowParameter.getCustomParam("reportcurrency"));

            // 币种
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            // The page-dimension selection map is keyed by dimension id. When the parent chose no
            // currency members, the currency field keeps its current value.
            List<Long> currencyIds = selectedPageDimList.get(currencyDim.getId());
            if (!CollectionUtils.isEmpty(currencyIds)) {
                getModel().setValue("currency", currencyIds.toArray());
            }
            // Metric ids are also used later by the metric F7 filter. That filter limits choices
            // to these same ids.
            List<Long> metricIds = (List<Long>) formShowParameter.getCustomParam("metric");
            if (!CollectionUtils.isEmpty(metricIds)) {
                getModel().setValue("metric", metricIds.toArray());
            }

            // Empty or null status strings are skipped, so the field keeps its default. The
            // strings are later split on commas in warpHeader.
            String innerOffsetStatus = (String) formShowParameter.getCustomParam("internaloffsetstate");
            if (StringUtils.isNotEmpty(innerOffsetStatus)) {
                getModel().setValue("internaloffsetstate", innerOffsetStatus);
            }
            // 报表状态
            String planStatus = (String) formShowParameter.getCustomParam("planstatus");
            if (StringUtils.isNotEmpty(planStatus)) {
                getModel().setValue("planstatus", planStatus);
            }
            // 数据状态
            String billStatus = (String) formShowParameter.getCustomParam("billstatus");
            if (StringUtils.isNotEmpty(billStatus)) {
                getModel().setValue("billstatus", billStatus);
            }
            // 参数反写 end

            // 初始化单元格基础工具条和右键扩展菜单项
            List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
            // No extra menu items are added. Paste-all and clear-contents are removed from the
            // cell context menu, matching the sheet lock applied in refreshBook.
            List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
            hideItems.add(ContextMenuItemsEnum.PASTEALL);
            hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
            // The generator builds a command chain on the invoker, and nothing reaches the client
            // until execCommand runs.
            ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems, hideItems).generatorChain(getSpreadCommandInvoker());
            spreadCommand.execCommand();

            // 分析类型控制
            ReportTemplate reportTemplate = searchCache.getTemplate();
            // A null location means the currency dimension is not on the template. In that case,
            // just as when it sits on rows or columns, the "Currency" control stays hidden.
            DimLocation currencyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, currencyDim.getId());
            // Only a page-placed currency shows this control.
            this.getView().setVisible(currencyLocation != null && currencyLocation.inPage(), "Currency");

            // 动态加载全系统维度成员，不需要考虑模板
            initSearchDimType(system);

            // Visibility depends on the parent analysis type: synthesis or execution analysis.
            presetSearchDimTypeVisible(formShowParameter, system, reportTemplate);

            // initValue is true here, so each company, settlement and custom field also gets its
            // default members.
            presetCustomDimensionVisible(system, searchCache, true);

            // Triggers the same path as a user search, ending in search(SearchEvent) with the
            // values just written.
            ReportFilter control = this.getControl("reportfilterap");
            control.search();
        }

    }

    /**
     * Runs after initSearchDimType has hidden these controls. For a synthesis analysis, each of
     * company, settlement method and custom dimensions is shown only when it is not a page
     * dimension of the template. For an execution analysis, every one of them that exists in the
     * system is shown. For any other or unknown parenttype nothing changes, so the controls stay
     * hidden.
     */
    private void presetSearchDimTypeVisible(FormShowParameter formShowParameter, FundPlanSystem system, ReportTemplate reportTemplate) {
        String analyseType = (String) formShowParameter.getCustomParam("parenttype");
        AnalysisReportType analysisReportType = AnalysisReportType.getByNumber(analyseType);
        // getByNumber may yield null for an unknown parenttype, which skips both blocks.
        if (analysisReportType != null && analysisReportType.isSynthesisAnalysis()) {
            // 仅在综合分析中控制动态维度的显示
            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            if (companyDim != null) {
                // 公司维度在页面模板上则隐藏, 不在则展示
                DimLocation companyDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, companyDim.getId());
                this.getView().setVisible(!companyDimLocation.inPage(), "Company");
            }

            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if (settleDim != null) {
                // 结算方式维度在页面模板上则隐藏, 不在则展示
                DimLocation settleDimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, settleDim.getId());
                this.getView().setVisible(!settleDimLocation.inPage(), "Settlement Method");
            }

            // Custom dimensions are addressed by their dimension number as the control key.
            List<Dimension> customDimensions = system.getCustomDimensionByDimType();
            if (!CollectionUtils.isEmpty(customDimensions)) {
                customDimensions.forEach(i -> {
                    DimLocation dimLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, i.getId());
                    // A custom dimension absent from the template (null location) stays hidden. So
                    // do page dimensions. Only row and column placements are shown.
                    this.getView().setVisible(dimLocation != null && !dimLocation.inPage(), i.getNumber());
                });
            }
        }

        // 预算执行分析则所有公司/结算方式/自定义成员维度都显示
        if (analysisReportType != null && analysisReportType.isExecuteAnalysis()) {
            // For execution analysis, template placement is not consulted at all.
            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            if (companyDim != null) {
                this.getView().setVisible(true, "Company");
            }

            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if (settleDim != null) {
                this.getView().setVisible(true, "Settlement Method");
            }

            List<Dimension> customDimensions = system.getCustomDimensionByDimType();
            if (!CollectionUtils.isEmpty(customDimensions)) {
                customDimensions.forEach(i -> this.getView().setVisible(true, i.getNumber()));
            }
        }
    }

    /**
     * Rebuilds the choices of the dimtype combo from the system's dimension list in list order.
     * Only org, subject, currency, settlement, company and custom dimensions become choices, with
     * the dimension number as value and its name as caption. Settlement, company and custom
     * controls keyed by dimension number are hidden as they are met, and later visibility calls
     * may show them again.
     */
    private void initSearchDimType(FundPlanSystem system) {
        List<Dimension> dimList = system.getDimList();
        // Sized for the worst case where every dimension is a choice. Period, metric and other
        // types are not added.
        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        for (Dimension dimension : dimList) {
            // 全部维度仅有以下维度
            boolean isSearchDimType = dimension.getDimType().isOrgDim() || dimension.getDimType().isSubjectDim() || dimension.getDimType().isCurrencyDim()
                    || dimension.getDimType().isSettlementType() || dimension.getDimType().isCompany() || dimension.getDimType().isCustomDim();
            // setComboItems below replaces the whole choice list, so any choice defined at design
            // time is dropped.
            if (isSearchDimType) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(dimension.getNumber());
                comboItem.setCaption(new LocaleString(dimension.getName()));
                comboItems.add(comboItem);
            }
            // 结算/公司/自定义维度先隐藏
            if (dimension.getDimType().isSettlementType() || dimension.getDimType().isCompany() || dimension.getDimType().isCustomDim()) {
                // This hide is independent of whether the dimension became a combo choice. For
                // example, a company dimension is both a choice and hidden here.
                this.getView().setVisible(false, dimension.getNumber());
            }
        }
        ((ComboEdit)getControl("dimtype")).setComboItems(comboItems);
    }

    /**
     * Presets the filter field `column` for one dimension, depending on where the template places
     * it; page placement wins over row, and row over column. On the page, org, subject and period
     * get one member: the lowest-level scope member among the parent's selection. Company,
     * settlement and custom dimensions get all selected scope members, or nothing when none were
     * selected. On rows, every member picked in the parent's selected rows is set. On columns, the
     * members picked in the parent's selected columns are set. When the dimension is also the
     * current dimtype, a single member is set instead. A dimension in none of these places leaves
     * the field untouched.
     */
    public void handleDimensionByLocation(String column, Dimension dimension, ReportSearchCache searchCache) {
        // All three selection structures come from the parent's custom parameters. The row and
        // column lists hold maps whose values are JSON objects of ReportCalcVal.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取选中的页面、行、列维度成员
        Map<Long, List<Long>> selectedPageDimList = (Map<Long, List<Long>>)formShowParameter.getCustomParam("filterDimMemberIds");
        List<Map<String, JSONObject>> selectedRowDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedRowDimList");
        List<Map<String, JSONObject>> selectedColDimList = (List<Map<String, JSONObject>>) formShowParameter.getCustomParam("selectedColDimList");

        // 获取并设置默认的维度成员
        Long dimensionId = dimension.getId();
        // Collectors.toMap throws on duplicate keys, so member ids within one dimension must be
        // unique.
        Map<Long, DimMember> dimMemberMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // Template placement is taken from the cached template, not from the form, so it reflects
        // the parent report.
        ReportTemplate reportTemplate = searchCache.getTemplate();
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        List<TemplateDim> pageDim = pageDimList.stream().filter(i -> NumberUtils.equals(dimensionId, i.getDimensionId())).collect(Collectors.toList());
        // 全局过滤维度存在所选维度
        if (!CollectionUtils.isEmpty(pageDim)) {

            // A missing entry gives an empty selection, which the filters below treat as "no
            // restriction".
            List<Long> dimValList = selectedPageDimList.getOrDefault(dimensionId, new ArrayList<>(1));
            Set<Long> dimValSet = new HashSet<>(dimValList);

            // 取维度的成员范围
            TemplateDim templateDim = pageDim.get(0);
            // Scope ids are resolved to members through the dimension's full member list, keeping
            // scope order.
            List<DimMember> memberScopeList = templateDim.getMemberScope().stream().map(dimMemberMap::get).collect(Collectors.toList());
            // 自定义、结算方式和公司维度
            boolean optionalDim = dimension.getDimType().isCustomDim() || dimension.getDimType().isSettlementType() || dimension.getDimType().isCompany();
            // For company, settlement and custom dimensions on the page, no parent selection means
            // the field is left empty, so the search is not narrowed by that dimension.
            if (optionalDim && CollectionUtils.isEmpty(dimValSet)) {
                //未选择成员的可选过滤类型
                return;
            }

            // dimValSet is non-empty here, so the filter keeps exactly the scope members that were
            // selected, in scope order.
            if (optionalDim) {
                List<Long> filterScope = memberScopeList.stream()
                        .filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId()))
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                // Example: scope [A, B, C] and selection {C, A} give [A, C].
                this.getModel().setValue(column, filterScope.toArray());
            } else {
                // 组织、科目、期间
                memberScopeList.stream().filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId()))
                        .min(Comparator.comparing(DimMember::getLevel)).ifPresent(member -> this.getModel().setValue(column, new Object[]{member.getId()}));
            }
            // Return so a page dimension is not preset a second time by the row or column
            // branches.
            return;
        }


        // 存在所选维度的行维度
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList();
        // Only the first matching template entry matters in later branches. Here the test is just
        // whether any entry matches.
        List<TemplateDim> rowDim = rowDimList.stream().filter(i -> NumberUtils.equals(dimensionId, i.getDimensionId())).collect(Collectors.toList());
        // Row values come from the cells the user selected in the parent report. Only values whose
        // dimensionId equals this dimension are kept, and the Set drops duplicates from repeated
        // rows.
        boolean dimInRow = !CollectionUtils.isEmpty(rowDim);
        if (dimInRow) {
            // 带入选中的成员
            Set<Long> dimValSet = selectedRowDimList.stream()
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                    .filter(obj -> dimensionId.compareTo(obj.getDimensionId()) == 0)
                    .map(obj -> (Long) obj.getValue())
                    .collect(Collectors.toSet());

            // No matching row value gives an empty array, which clears the field.
            getModel().setValue(column, dimValSet.toArray());
            return;
        }

        // 所选维度为列维度
        List<TemplateDim> colDimList = reportTemplate.getColDimList();
        // Column placement is checked last. A dimension on none of page, rows or columns leaves
        // the field as it was.
        List<TemplateDim> colDim = colDimList.stream().filter(i -> NumberUtils.equals(dimensionId, i.getDimensionId()))
                .collect(Collectors.toList());
        // Column values below are collected the same way as row values, from the parent's selected
        // columns.
        if (CollectionUtils.isEmpty(colDim)) {
            return;
        }

        // 选中的成员
        Set<Long> dimValSet = selectedColDimList.stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .map(jsonObject -> jsonObject.toJavaObject(ReportCalcVal.class))
                .filter(obj -> dimensionId.compareTo(obj.getDimensionId()) == 0)
                .map(obj -> (Long) obj.getValue())
                .collect(Collectors.toSet());

        // 动态维度
        String searchDimType = (String) getModel().getValue("dimtype");
        // The column dimension that equals the current dimtype must hold one member for the
        // analysis, so a single member is chosen. Other column dimensions take all selected
        // values.
        boolean equalSearchDimType = StringUtils.equals(dimension.getNumber(), searchDimType);
        if (equalSearchDimType) {
            // 取最小层级中排序最前的成员
            TemplateDim templateDim = colDim.get(0);
            // Scope members are filtered by the selection, or kept whole when the selection is
            // empty.
            List<DimMember> memberScopeList = templateDim.getMemberScope().stream().map(dimMemberMap::get).collect(Collectors.toList());

            List<DimMember> filterScope = memberScopeList.stream()
                    .filter(i -> CollectionUtils.isEmpty(dimValSet) || dimValSet.contains(i.getId()))
                    .collect(Collectors.toList());

            // Stream.min finds the lowest level. orElse(0) only applies when the filtered scope is
            // empty.
            Integer minLevel = filterScope.stream().map(DimMember::getLevel).min(Comparator.comparing(i -> i)).orElse(0);
            // Members are sorted by sortCode before grouping. groupingBy keeps encounter order, so
            // each level's list is ordered by sortCode.
            Map<Integer, List<DimMember>> selectLevelMemberMap = filterScope.stream().sorted(Comparator.comparing(DimMember::getSortCode))
                    .collect(Collectors.groupingBy(DimMember::getLevel));
            // Example: filtered scope X(level 2, sort 3), Y(level 2, sort 1), Z(level 3, sort 0)
            // gives level 2, list [Y, X], and Y is set.
            List<DimMember> dimMembers = selectLevelMemberMap.get(minLevel);
            getModel().setValue(column, new Object[]{dimMembers.get(0).getId()});
        } else {
            // Non-dimtype column dimensions get every selected column value, with no scope check.
            getModel().setValue(column, dimValSet.toArray());
        }

    }

    /**
     * Shows the company and settlement method fields only when the system has those dimensions. It
     * maps the system's custom dimensions, in order, onto custommember1, custommember2 and so on.
     * Each custom field gets the dimension's caption, an F7 filter and a multi-pick check, and the
     * dimension id is cached under the field key. Default values are written only when initValue
     * is true, that is, from afterCreateNewData; initialize passes false.
     */
    private void presetCustomDimensionVisible(FundPlanSystem system, ReportSearchCache searchCache, boolean initValue) {
        // 设置公司维度
        Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
        // Field keys here are the lower-case filter field keys, not the dimension-number keys used
        // by initSearchDimType.
        if (companyDim != null) {
            this.getView().setVisible(true, "company");
            if (initValue) {
                this.handleDimensionByLocation("company", companyDim, searchCache);
            }
        } else {
            this.getView().setVisible(false, "company");
        }

        // 设置结算维度
        Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
        if (settleDim != null) {
            this.getView().setVisible(true, "settlementmethod");
            if (initValue) {
                this.handleDimensionByLocation("settlementmethod", settleDim, searchCache);
            }
        } else {
            this.getView().setVisible(false, "settlementmethod");
        }

        // 设置动态维度
        List<Dimension> customDimensions = system.getCustomDimensionByDimType();
        // With no custom dimensions, all three custom fields are hidden and nothing else needs
        // doing.
        if (CollectionUtils.isEmpty(customDimensions)) {
            this.getView().setVisible(Boolean.FALSE, "custommember1", "custommember2", "custommember3");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "custommember1", "custommember2", "custommember3");
        }

        // index counts custom fields from 1. After the loop it is one past the last used field,
        // which the hiding loop below relies on.
        int index = 1;
        for (Dimension dimension : customDimensions) {
            // The field key is derived from position, so the Nth custom dimension always lands in
            // field N.
            String customName = "custommember" + index;
            BasedataEdit basedataEdit = this.getControl(customName);
            basedataEdit.setCaption(new LocaleString(dimension.getName()));
            // F7可过滤成员
            basedataEdit.addBeforeF7SelectListener(item -> {
                // Replaces the list filter so the picker offers only enabled members ("1") of this
                // dimension, with its dimension type, in this body system.
                ListShowParameter showParameter = (ListShowParameter) item.getFormShowParameter();
                // The lambda captures this dimension and system, so every field keeps its own
                // filter even though the loop variable changes.
                QFilter qFilter = new QFilter("dimension", "=", dimension.getId())
                        .and("dimtype", "=", dimension.getDimType().getNumber())
                        .and("bodysystem", "=", system.getId())
                        .and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            });

            // For a custom dimension placed on the template rows, an F7 pick of more than one
            // member is reverted, without a change event, to the value from the last search stored
            // in the report cache. A warning names the dimension.
            basedataEdit.addAfterF7SelectListener(item -> {
                // Single picks or clears pass through unchanged. Only multi-row picks are checked.
                if (item.getListSelectedRowCollection().size() <= 1) {
                    return;
                }
                // The field key is also the property name in the cached filter, so it finds the
                // value from the last search.
                String baseDataType = ((Control) item.getSource()).getKey();
                ReportTemplate reportTemplate = searchCache.getTemplate();
                // The cached query parameter is the last search of this page. Its filter values
                // are what a rejected pick is restored to.
                ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
                Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);
                DimLocation customLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, dimension.getId());
                // 动态维度选值与模板位置判断
                if (customLocation.inRow()) {
                    // The old value may be a collection or one object. Its first entry is used
                    // only to find the dimension whose name goes into the tip.
                    Object oldValue = filterItemMap.get(baseDataType);
                    DynamicObject targetObj;
                    if (oldValue instanceof DynamicObjectCollection) {
                        DynamicObjectCollection coll = (DynamicObjectCollection) oldValue;
                        targetObj = coll.get(0);
                    } else {
                        targetObj = (DynamicObject) oldValue;
                    }
                    // The dimension is resolved from the stored member's "dimension.id", not from
                    // the captured loop dimension.
                    Dimension customDim = system.getMainDimensionByDimensionId(targetObj.getLong("dimension.id"));
                    String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin");
                    this.getView().showTipNotification(String.format(tips, customDim.getName()));
                    // Restores the previous search value in place of the multi-member pick.
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), baseDataType, oldValue);
                }
            });
            // 缓存维度ID
            this.getPageCache().put(customName, dimension.getId().toString());

            // Defaults are written after the listeners and the cache entry are in place.
            if (initValue) {
                // 设置该动态维度默认值
                this.handleDimensionByLocation(customName, dimension, searchCache);
            }
            index++;
        }

        // 隐藏多余的维度
        for (int i = index; i < 4; i++) {
            // Example: one custom dimension leaves index 2, so custommember2 and custommember3 are
            // hidden.
            String customName = "custommember" + i;
            this.getView().setVisible(Boolean.FALSE, customName);
        }
    }

    /**
     * Runs after data binding. It hides the distinctcurrency option for a synthesis analysis
     * parent and leaves it as bound for other types.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String analyseType = (String) formShowParameter.getCustomParam("parenttype");
        AnalysisReportType analysisReportType = AnalysisReportType.getByNumber(analyseType);
        if (analysisReportType != null && analysisReportType.isSynthesisAnalysis()) {
            this.getView().setVisible(false, "distinctcurrency");
        }
    }

    /**
     * Redraws the spread from a book. A null book only shows a tip. Otherwise the last stored
     * maximum row and column (0 on first draw) are turned into index lists for the initialization
     * generator. Sheet1 is locked at the end of the chain. The book's new maximum row and column
     * are stored for the next refresh.
     */
    @Override
    public void refreshBook(Book book) {
        if (null == book) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无定制模板数据，无法预览。",
                    "TemplateManageBasePlugin_0",
                    "tmc-fpm-formplugin"));
            return;
        }
        // The page cache holds these between requests. pageRelease removes them.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxrow", Integer.class)).orElse(0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "maxcol", Integer.class)).orElse(0);
        // The previous extent is passed alongside the new book, so the generator knows the size of
        // the last drawn sheet.
        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        SpreadCommandInvoker invoker = this.getSpreadCommandInvoker();
        // The generator builds its chain from both the previous extent and the new book's content.
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(invoker, book);
        // Added at the tail, so the lock runs after all initialization commands of the chain.
        spreadCommand.appendTailCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), true));
        spreadCommand.execCommand();
        // Stream.max(...).get() needs at least one row and one column in the book's sheet.
        // Example: rows up to 25 store 25 for the next refresh.
        FpmPageCacheHelper.setCacheData(this.getView(), "maxrow", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(this.getView(), "maxcol", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    @Override
    public void refreshAnalysisBook(Book book) {

    }

    /**
     * Cache access for the controller goes to the parent view's page cache. Controller data
     * therefore lives with the parent page, so this page needs a parent view.
     */
    @Override
    public IPageCache getCache() {
        return getView().getParentView().getPageCache();
    }

    @Override
    public void initAnalysisTpl(ReportTemplate reportTemplate) {
    }

    /**
     * Reacts to header field changes, using only the first entry of the change set. A dimtype
     * change re-runs the search, because the analysed dimension changes the preselected members
     * and the layout. A metric change is checked for missing base metrics.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Multi-row edits are not expected for these header fields, so index 0 is enough.
        ChangeData changedata = e.getChangeSet()[0];
        Object oldValue = changedata.getOldValue();
        Object newValue = changedata.getNewValue();
        // Other property names need no reaction here.
        switch (propName) {
            case "dimtype":
                ReportFilter reportFilter = this.getControl("reportfilterap");
                reportFilter.search();
                break;
            case "metric":
                // 选择分析指标时需要注意公式类的计算因子的基础度量需要选择上
                tipSelectedInvalidMetricIfNeed((DynamicObjectCollection) newValue, oldValue);
                break;
            default:
                break;
        }
    }

    /**
     * Entry point of every filter search, from the user, from afterCreateNewData or from a dimtype
     * change. It builds and checks the header from the search's query parameter. When that fails,
     * the empty-row and print buttons are hidden and nothing is loaded. Otherwise the controller
     * loads a LINK_SEARCH_ANALYSE report and the result panel is shown.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportQueryParam reportQueryParam = searchEvent.getRepotParam();
        AnalysisHeader tAnalysisHeader = new AnalysisHeader();
        // 表头内容赋值/填充
        boolean success = getAnalysisHeader(reportQueryParam, tAnalysisHeader);
        // getAnalysisHeader has already shown the reason for the failure.
        if (!success) {
            // 校验不通过时隐藏按钮
            this.getView().setVisible(Boolean.FALSE, "hideemptyrow", "print");
            return;
        }
        // 执行查询
        getOrCreateReportController().loadAnalysisReport(AnalysisReportType.LINK_SEARCH_ANALYSE, tAnalysisHeader);
        this.getView().setVisible(true, "flexpanelap");
    }

    /**
     * Removes the stored sheet extent so it does not outlive the page.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        FpmPageCacheHelper.removeCache(this.getView(), "maxcol");
        FpmPageCacheHelper.removeCache(this.getView(), "maxrow");
    }

    /**
     * Shows nothing for null or empty lists. One message becomes an error notification. Several
     * are joined with newlines into one confirm-style dialog, for example ["a", "b"] becomes
     * "a\nb".
     */
    @Override
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            // Checked before the single-message case because a multi-line dialog reads better than
            // stacked notifications.
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。",
                        "ReportPlanPlugin_1",
                        "tmc-fpm-formplugin"),
                        errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElse(""),
                        MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }

    /**
     * A null message is ignored, so the controller can pass null when there is nothing to report.
     */
    @Override
    public void showSuccessMessage(String successMessage) {
        if (null != successMessage) {
            this.getView().showSuccessNotification(successMessage);
        }
    }


    /**
     * Handles the toolbar operations after the platform has run them. Empty rows are hidden or
     * shown from the cell data source's empty-row list. Export rebuilds the header from the last
     * search and downloads the file or shows the error. Print prints the spread. Unknown operation
     * keys do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            // Both cases act on the same empty-row set. The boolean decides whether those rows are
            // shown or hidden.
            case "hideemptyrow":
                controlEmptyRow(false, this.getSpreadCommandInvoker(), getCellDS().getAllEmptyValRows());
                break;
            case "showemptyrow":
                controlEmptyRow(true, this.getSpreadCommandInvoker(), getCellDS().getAllEmptyValRows());
                break;
            // Export uses the filter of the last completed search, not any unsaved edits, because
            // a null parameter makes getAnalysisHeader read the cached query.
            case "exportexcel":
                AnalysisHeader header = new AnalysisHeader();
                boolean success = getAnalysisHeader(null, header);
                if (!success) {
                    return;
                }
                // The exporter also receives the form show parameter, so it sees the same parent
                // parameters this page was opened with.
                IReportFormsExport exportExcel = new ReportPlanSearchAnalyseFormsExportImpl(header, this.getView().getFormShowParameter());
                Tuple<Boolean, String> exportResult = exportExcel.export();
                // item1 is the success flag. item2 is the download target on success or the error
                // text on failure.
                if (exportResult.item1) {
                    this.getView().download(exportResult.item2);
                } else {
                    this.showErrMessage(Collections.singletonList(exportResult.item2));
                }
                break;
            case "print":
                getSpreadCommandInvoker().print();
                break;
        }
    }

    /**
     * Fills header from a query parameter and reports whether the search may go ahead. A null
     * parameter means the last search cached for this page id. On a false result an error has
     * already been shown and header is left unfilled.
     */
    private boolean getAnalysisHeader(ReportQueryParam reportQueryParam, AnalysisHeader header) {

        if (Objects.isNull(reportQueryParam)) {
            reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(this.getView().getPageId());
        }
        // Later steps assume the parameter exists. getFilterMap returns null only for a null
        // parameter.
        Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);

        // 做查询校验
        if (!checkBeforeSearch(filterItemMap)) {
            return false;
        }
        DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
        // 组织可能为空
        int queryDataSize = EmptyUtil.isEmpty(organisations) ? 1 : organisations.size();

        // 表头内容赋值/填充
        warpHeader(filterItemMap, header);
        return true;
    }

    public Map<String, Object> getFilterMap(ReportQueryParam reportQueryParam) {
        if (reportQueryParam == null) {
            return null;
        }
        return reportQueryParam.getFilter().getFilterItems().stream()
                .filter(o -> o.getValue() != null)
                .collect(Collectors.toMap(FilterItemInfo::getPropName, FilterItemInfo::getValue, (a, b) -> a));
    }

    /**
     * Returns false, after showing one message, at the first failed rule. Without a search cache
     * it fails silently. Subjects and org must have members when placed on page or rows. Currency,
     * company, settlement and custom dimensions must have members when placed on rows. Last, every
     * key in MUST_INPUT_SIGN_MAP must have a value. The missing ones are reported together, joined
     * with "、".
     */
    private boolean checkBeforeSearch(Map<String, Object> filterItemMap) {
        ReportSearchCache searchCache = getReportSearchCache();
        if (Objects.isNull(searchCache)) {
            return false;
        }
        FundPlanSystem system = searchCache.getSystem();
        ReportTemplate reportTemplate = searchCache.getTemplate();
        // Absent keys and empty collections are treated alike as "nothing selected".
        DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
        // A subject dimension on columns may be left empty. On page or rows it must have a member.
        if (subjects == null || subjects.size() < 1) {
            // 科目维度过滤条件未选择
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, subjectDim.getId());
            if (location.inPage() || location.inRow()) {
                String tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin"), subjectDim.getName());
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) filterItemMap.get("org");
        if (orgs == null || orgs.size() < 1) {
            // 组织维度过滤条件未选择
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, orgDim.getId());
            if (location.inPage() || location.inRow()) {
                String tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin"), orgDim.getName());
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }

        // Currency is required only when the template puts it on rows.
        DynamicObjectCollection currency = (DynamicObjectCollection) filterItemMap.get("currency");
        if (currency == null || currency.size() < 1) {
            //币种维度过滤条件未选择
            Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, currencyDim.getId());
            if (location.inRow()) {
                String tips = ResManager.loadKDString("请选择一个币种成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_1", "tmc-fpm-formplugin");
                this.showErrMessage(Collections.singletonList(tips));
                return false;
            }
        }

        // Company is checked only when the system defines a company dimension. Without one it is
        // skipped.
        DynamicObjectCollection company = (DynamicObjectCollection) filterItemMap.get("company");
        if (company == null || company.size() < 1) {
            //公司维度过滤条件未选择
            Dimension companyDim = system.getMainDimensionByDimType(DimensionType.COMPANY);
            if (companyDim != null) {
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, companyDim.getId());
                if (location.inRow()) {
                    String tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin"), companyDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }
        }

        DynamicObjectCollection settle = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        if (settle == null || settle.size() < 1) {
            //结算维度过滤条件未选择
            Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
            if (settleDim != null) {
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, settleDim.getId());
                if (location.inRow()) {
                    String tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin"), settleDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }
        }

        // Custom fields are identified through the page-cache entries written in
        // presetCustomDimensionVisible. A field without such an entry, or whose dimension is no
        // longer in the system, is skipped.
        for (String keySign : ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST) {
            DynamicObjectCollection custom = (DynamicObjectCollection) filterItemMap.get(keySign);
            if (custom == null || custom.size() < 1) {
                // 该分析维度控件未填, 检查缓存中是否存在维度ID
                String customDimId = this.getPageCache().get(keySign);
                if (StringUtils.isEmpty(customDimId)) {
                    continue;
                }
                Dimension customDim = system.getMainDimensionByDimensionId(Long.parseLong(customDimId));
                if (customDim == null) {
                    continue;
                }

                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, customDim.getId());
                if (location.inRow()) {
                    String tips = String.format(ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin"), customDim.getName());
                    this.showErrMessage(Collections.singletonList(tips));
                    return false;
                }
            }
        }

        // 必填项控制
        List<String> errMsg = new ArrayList<>(10);
        // Unlike the rules above, all missing must-input fields are gathered before failing, so
        // one message lists them all. For example, two missing names appear as "A、B".
        for (Map.Entry<String, String> entry : ReportPlanSearchAnalyseProp.MUST_INPUT_SIGN_MAP.entrySet()) {
            Object obj = filterItemMap.get(entry.getKey());
            if (obj == null) {
                errMsg.add(entry.getValue());
            }
        }
        if (errMsg.size() != 0) {
            String err = String.format(ResManager.loadKDString("必录项【%s】不能为空", "SynthesisQueryReportPlugin_3", "tmc-fpm-formplugin"), String.join("、", errMsg));
            this.showErrMessage(Collections.singletonList(err));
            return false;
        }

        return true;
    }

    /**
     * Copies filter values into the header. Base data collections become id lists. Optional
     * dimensions are set only when present. Custom fields become a map from dimension number to
     * member ids. The status strings become enum lists. dimtype and amountunit are read from the
     * model instead of the filter map. The parent template and analysis type are added only when a
     * search cache exists.
     */
    private void warpHeader(Map<String, Object> filterItemMap, AnalysisHeader header) {
        DynamicObject bodySystem = (DynamicObject) filterItemMap.get("bodysystem");
        DynamicObject reportType = (DynamicObject) filterItemMap.get("reporttype");
        DynamicObjectCollection periods = (DynamicObjectCollection) filterItemMap.get("period");
        DynamicObject reportCurrency = (DynamicObject) filterItemMap.get("reportcurrency");
        DynamicObjectCollection organisations = (DynamicObjectCollection) filterItemMap.get("org");
        DynamicObjectCollection companies = (DynamicObjectCollection) filterItemMap.get("company");
        DynamicObjectCollection settlements = (DynamicObjectCollection) filterItemMap.get("settlementmethod");
        DynamicObjectCollection subjects = (DynamicObjectCollection) filterItemMap.get("subjects");
        DynamicObjectCollection currency = (DynamicObjectCollection) filterItemMap.get("currency");
        DynamicObjectCollection metricMember = (DynamicObjectCollection) filterItemMap.get("metric");
        String internalOffsetState = (String) filterItemMap.get("internaloffsetstate");
        // Casting to boolean unboxes, so both flags must be in the filter map. getFilterMap drops
        // null values.
        boolean isContainDetailReport = (boolean) filterItemMap.get("containdetailreporttype");
        boolean distinctCurrency = (boolean) filterItemMap.get("distinctcurrency");
        // Read from the model, so the current form value is used even when called with a cached
        // filter.
        String amountUnit = (String) getModel().getValue("amountunit");
        String searchDimType = (String) getModel().getValue("dimtype");

        // bodysystem, reporttype and period are not null-checked, because checkBeforeSearch makes
        // sure must-input fields are present before this runs.
        header.setDimType(searchDimType);
        header.setBodySystemId(bodySystem.getLong("id"));
        header.setReportTypeId(reportType.getLong("id"));

        // Example: periods with ids 10 and 11 give [10, 11], in the collection's order.
        List<Long> periodIds = periods.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        header.setPeriodId(periodIds);
        header.setContainDetailReportType(isContainDetailReport);

        if (Objects.nonNull(organisations)) {
            List<Long> orgIds = organisations.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setOrg(orgIds);
        }

        if (Objects.nonNull(subjects)) {
            List<Long> subjectsIds = subjects.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSubjects(subjectsIds);
        }

        if (Objects.nonNull(currency)) {
            List<Long> currencyIds = currency.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCurrency(currencyIds);
        }

        if (Objects.nonNull(companies)) {
            List<Long> companyIds = companies.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setCompany(companyIds);
        }

        if (Objects.nonNull(settlements)) {
            List<Long> settlementIds = settlements.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            header.setSettlementMethod(settlementIds);
        }

        header.setCustomDimension(handleCustomHeader(filterItemMap));

        if (Objects.nonNull(reportCurrency)) {
            header.setReportCurrency(reportCurrency.getLong("id"));
        }
        // Metric ids come from each entity's primary key cast to Long, unlike the other fields,
        // which read the "id" property.
        List<Long> metricIds = metricMember.stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        header.setMetricIds(metricIds);
        header.setDisplaycurrency(distinctCurrency);
        header.setAmountUnit(AmountUnit.getByNumber(amountUnit));
        header.setCustomDimension(handleCustomHeader(filterItemMap));
        header.setInternalOffsetState(internalOffsetState);

        // The status strings are comma-separated codes. Empty pieces are dropped, for example
        // "A,,B" gives [A, B] and "" gives an empty list.
        String planStatus = (String) filterItemMap.get("planstatus");
        String billStatus = (String) filterItemMap.get("billstatus");
        // Bill states are looked up through ITypeEnum by number. Report statuses use
        // ReportStatus.getByVal.
        header.setBillStateList(Arrays.stream(billStatus.split(",")).filter(StringUtils::isNotEmpty).map(c -> ITypeEnum.getByNumber(c, BillState.class)).collect(Collectors.toList()));
        header.setReportStatusList(Arrays.stream(planStatus.split(",")).filter(StringUtils::isNotEmpty).map(ReportStatus::getByVal).collect(Collectors.toList()));

        // Without a cache, the parent template and analysis type stay unset, but the rest of the
        // header is already filled.
        ReportSearchCache searchCache = getReportSearchCache();
        if (Objects.isNull(searchCache)) {
            return;
        }
        header.setParentViewTemplate(searchCache.getTemplate());
        String parentViewType = (String) getModel().getValue("parenttype");
        header.setParentAnalyseReportType(AnalysisReportType.getByNumber(parentViewType));
    }

    /**
     * 获取汇总方案组织所有的成员
     * <br>
     *
     * @param systemId     体系Id
     * @param sumPlanOrgId 汇总方案组织Id
     * @return 汇总方案组织以及所有子节点的成员列表
     */
    private List<Long> getSumPlanOrgAllMember(Long systemId, Long sumPlanOrgId) {
        // Loads enabled org members of this body system that have a parent, excluding the start
        // org itself. Only their ids and parent ids are needed to rebuild the tree.
        QFilter qFilter = new QFilter("bodysystem", "=", systemId)
                .and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and("id", "<>", sumPlanOrgId)
                .and("parent", ">", 0L);
        // 查询成员id及其父节点id
        DynamicObjectCollection orgDyColl = QueryServiceHelper.query("fpm_member",
                "id,parent.id", qFilter.toArray());

        // 汇总方案组织所属父节点 <=> 子节点映射
        Map<Long, List<Long>> parent2SubOrgMap = new HashMap<>(8, 1f);
        // Groups child ids under their parent id, in query order.
        for (DynamicObject orgDy : orgDyColl) {
            Long parentOrgId = orgDy.getLong("parent.id");
            Long orgId = orgDy.getLong("id");
            List<Long> subOrgList = parent2SubOrgMap.computeIfAbsent(parentOrgId, val -> new LinkedList<>());
            subOrgList.add(orgId);
        }

        // 找到所有子节点
        List<Long> validOrgIds = new ArrayList<>(10);
        // The start org is part of the result, so its own id is always the first element.
        validOrgIds.add(sumPlanOrgId);
        // A stack-driven depth-first walk: each popped id adds all its children to the result and
        // to the stack.
        Deque<Long> stack = new ArrayDeque<>();
        stack.addLast(sumPlanOrgId);
        while (!stack.isEmpty()) {
            // Example: R has children [A, B] and A has [C]. Pop R gives [R, A, B]. Pop B adds
            // nothing. Pop A gives [R, A, B, C].
            Long curParentOrgId = stack.pollLast();
            // 该节点有子节点
            if (parent2SubOrgMap.containsKey(curParentOrgId)) {
                List<Long> curSubOrgIdList = parent2SubOrgMap.get(curParentOrgId);
                // 第一步：将有效的子节点加到list中
                validOrgIds.addAll(curSubOrgIdList);
                // 第二步：添加到栈中,待处理
                stack.addAll(curSubOrgIdList);
            }
        }
        return validOrgIds;
    }

    /**
     * Builds the data source once per plugin instance on first use. Later calls return the same
     * one.
     */
    private CellDataSource getCellDS() {
        cellDS = cellDS == null ? new CellDataSource(new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    /**
     * Builds a map from dimension number to selected member ids for every custom field that has
     * members. The dimension is read from the first member's "dimension" reference. Empty fields
     * add no entry, and two fields of the same dimension would overwrite each other by number.
     */
    private HashMap<String, List<Long>> handleCustomHeader(Map<String, Object> filterItemMap) {
        HashMap<String, List<Long>> result = new HashMap<>(ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST.size());

        for (String keySign : ReportPlanSearchAnalyseProp.CUSTOMER_SIGN_LIST) {
            DynamicObjectCollection custom = (DynamicObjectCollection) filterItemMap.get(keySign);
            if (!CollectionUtils.isEmpty(custom)) {
                // All members of one custom field belong to the same dimension, so the first
                // member is enough to find it.
                DynamicObject dimension = (DynamicObject) custom.get(0).get("dimension");
                List<Long> memberIds = custom.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                result.put(dimension.getString("number"), memberIds);
            }
        }
        return result;
    }

    /**
     * Shared before-F7 listener for the F7_SIGN_LIST fields. It narrows each picker by field key.
     * Metrics are limited to the metric ids the parent passed. Org goes through handleDimFilter.
     * Subjects, currency, company and settlement are limited to members of that main dimension in
     * this system. Report currency is limited to this system. Other keys, or a missing search
     * cache, get an empty filter result.
     */
    public BeforeF7SelectListener getBeforeF7SelectListener() {
        return new TmcBaseBeforeF7SelectListener() {

            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The source control key decides which filter is built.
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                String baseDataType = basedataEdit.getKey();

                ReportSearchCache searchCache = getReportSearchCache();
                if (Objects.isNull(searchCache)) {
                    return qFilterResultBuilder().build();
                }

                FundPlanSystem system = searchCache.getSystem();
                ReportTemplate reportTemplate = searchCache.getTemplate();

                // The list parameter lets the metric case also set the picker caption.
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                switch (baseDataType) {
                    case "metric":
                        showParameter.setCaption(ResManager.loadKDString("分析指标", "TemplateManageBasePlugin_4", "tmc-fpm-formplugin"));
                        // The ids come from the parent's custom parameters, not from the current
                        // field value, so the picker cannot offer metrics outside the parent's
                        // set.
                        List<Long> metricIds = (List<Long>) ReportPlanSearchAnalysePlugin.this.getView().getFormShowParameter().getCustomParam("metric");
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and("dimtype", "=", DimensionType.METRIC.getNumber())
                                .and("id", "in", metricIds)).build();
                    case "org":
                        // Only org is sent to handleDimFilter, because its choices depend on
                        // template placement and on the dimtype.
                        return handleDimFilter(baseDataType, system, reportTemplate);
                    case "subjects":
                        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("dimension.id", "=", subjectDim.getId()))).build();
                    case "currency":
                        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("dimension.id", "=", currencyDim.getId()))).build();
                    case "company":
                        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("dimension.id", "=", company.getId()))).build();
                    case "settlementmethod":
                        Dimension settleDim = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("dimension.id", "=", settleDim.getId()))).build();
                    // Report currency choices are only tied to the body system, with no dimension
                    // restriction.
                    case "reportcurrency":
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())).build();
                    default:
                        return qFilterResultBuilder().build();
                }
            }

            // Builds the org picker filter. If the key maps to no dimension type, only the system
            // is enforced. With org on page or rows, the choices are the orgs passed by the parent
            // plus all their descendants. With org on columns while dimtype is org, the choices
            // are exactly the passed orgs. In all other cases only the system is enforced.
            private QFilterResult handleDimFilter(String baseDataType, FundPlanSystem system, ReportTemplate reportTemplate) {
                // Compares the field key with the analysed dimension type chosen in dimtype.
                String dimType = (String) ReportPlanSearchAnalysePlugin.this.getModel().getValue("dimtype");
                boolean isSearchType = StringUtils.equals(baseDataType, dimType);
                // The field key doubles as the dimension type number here.
                DimensionType dimensionType = DimensionType.getDimsionByNumber(baseDataType);
                if (Objects.isNull(dimensionType)) {
                    return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())).build();
                }
                Dimension dimension = system.getMainDimensionByDimType(dimensionType);
                DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, dimension.getId());
                if (dimensionType.isOrgDim()) {
                    // The base set is the org ids passed by the parent, not the current field
                    // value.
                    List<Long> searchIds = (List<Long>) ReportPlanSearchAnalysePlugin.this.getView().getFormShowParameter().getCustomParam("org");
                    if (location.inRow() || location.inPage()) {

                        // Example: parent orgs [R] where R has children A and B give orgIds [R, A,
                        // B]. Each root is expanded by getSumPlanOrgAllMember, one query per root.
                        List<Long> orgIds = new ArrayList<>(16);
                        searchIds.forEach(i -> {
                            List<Long> sumPlanOrgAllMember = getSumPlanOrgAllMember(system.getId(), i);
                            if (!CollectionUtils.isEmpty(sumPlanOrgAllMember)) {
                                orgIds.addAll(sumPlanOrgAllMember);
                            }
                        });
                        // 限定为所选组织及其下级成员
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("id", "in", orgIds))).build();
                    } else if (location.inCol() && isSearchType) {
                        // 限定为所选组织
                        return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())
                                .and(new QFilter("id", "in", searchIds))).build();
                    }
                }
                return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", system.getId())).build();
            }
        };
    }

    /**
     * Shared after-F7 listener for the F7_SIGN_LIST fields. It allows a multi-member pick only
     * where the template permits one. Org and subjects on page or rows, and currency, company or
     * settlement on rows, are reverted to the value from the last search with a tip. Single picks
     * and all other placements and keys are left alone.
     */
    private AfterF7SelectListener getAfterF7SelectListener() {
        return new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
                // Zero or one selected row is always accepted.
                int selectRows = afterF7SelectEvent.getListSelectedRowCollection().size();
                if (selectRows <= 1) {
                    return;
                }
                // The last search's filter is the restore point for rejected picks.
                ReportQueryParam reportQueryParam = ReportCacheManager.getInstance().getCache().getReportQueryParam(ReportPlanSearchAnalysePlugin.this.getView().getPageId());
                Map<String, Object> filterItemMap = getFilterMap(reportQueryParam);
                ReportSearchCache searchCache = getReportSearchCache();
                if (Objects.isNull(searchCache)) {
                    return;
                }
                FundPlanSystem system = searchCache.getSystem();
                ReportTemplate reportTemplate = searchCache.getTemplate();
                // The source field key selects the rule below and also names the model property to
                // restore.
                String baseDataType = ((Control) afterF7SelectEvent.getSource()).getKey();
                // Used by the org, subjects and currency cases. Company and settlement pick their
                // dimension type directly.
                DimensionType dimensionType = DimensionType.getDimsionByNumber(baseDataType);
                // 组织/科目/币种/公司/结算方式
                switch (baseDataType) {
                    case "org":
                    case "subjects":
                        Dimension dimension = system.getMainDimensionByDimType(dimensionType);
                        // Same placement rule as checkBeforeSearch: org and subjects must be
                        // single-member on page or rows.
                        DimLocation location = TemplateInfoHelper.getLocationByTemplate(reportTemplate, dimension.getId());
                        // 在页面或行维度上只允许选择一个成员
                        if (location.inPage() || location.inRow()) {
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin");
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips, dimension.getName()));
                            // The stored value is put back as is, whether it is a collection or a
                            // single object.
                            Object oldValue = filterItemMap.get(baseDataType);
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(), baseDataType, oldValue);
                        }
                        break;
                    // Currency is single-member only on rows. The tip text is fixed and does not
                    // name the dimension.
                    case "currency":
                        Dimension currency = system.getMainDimensionByDimType(dimensionType);
                        DimLocation currencyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, currency.getId());
                        if (currencyLocation.inRow()) {
                            String tips = ResManager.loadKDString("请选择一个币种成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_1", "tmc-fpm-formplugin");
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(tips);
                            Object oldValue = filterItemMap.get(baseDataType);
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(), baseDataType, oldValue);
                        }
                        break;
                    // For company and settlement, the dimension named in the tip is resolved from
                    // the stored old value's "dimension.id".
                    case "company":
                        Dimension company = system.getMainDimensionByDimType(DimensionType.COMPANY);
                        DimLocation companyLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, company.getId());
                        if (companyLocation.inRow()) {
                            // A collection's first entry is enough to identify the dimension,
                            // since all its members share one.
                            Object oldValue = filterItemMap.get(baseDataType);
                            DynamicObject targetObj;
                            if (oldValue instanceof DynamicObjectCollection) {
                                DynamicObjectCollection coll = (DynamicObjectCollection) oldValue;
                                targetObj = coll.get(0);
                            } else {
                                targetObj = (DynamicObject) oldValue;
                            }
                            // The tip names the dimension taken from the stored member rather than
                            // the company dimension looked up above.
                            Dimension customDim = system.getMainDimensionByDimensionId(targetObj.getLong("dimension.id"));
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin");
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips, customDim.getName()));
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(), baseDataType, oldValue);
                        }
                        break;
                    case "settlementmethod":
                        Dimension settleType = system.getMainDimensionByDimType(DimensionType.SETTLEMENT_TYPE);
                        DimLocation settleTypeLocation = TemplateInfoHelper.getLocationByTemplate(reportTemplate, settleType.getId());
                        if (settleTypeLocation.inRow()) {
                            Object oldValue = filterItemMap.get(baseDataType);
                            DynamicObject targetObj;
                            if (oldValue instanceof DynamicObjectCollection) {
                                DynamicObjectCollection coll = (DynamicObjectCollection) oldValue;
                                targetObj = coll.get(0);
                            } else {
                                targetObj = (DynamicObject) oldValue;
                            }
                            Dimension customDim = system.getMainDimensionByDimensionId(targetObj.getLong("dimension.id"));
                            String tips = ResManager.loadKDString("请选择一个%1$s成员进行多维查询分析。", "ReportPlanSearchAnalysePlugin_2", "tmc-fpm-formplugin");
                            ReportPlanSearchAnalysePlugin.this.getView().showTipNotification(String.format(tips, customDim.getName()));
                            TmcViewInputHelper.setValWithoutDataChanged(ReportPlanSearchAnalysePlugin.this.getModel(), baseDataType, oldValue);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 查询专用的分析数据缓存
     *
     * @return ReportSearchCache
     */
    private ReportSearchCache getReportSearchCache() {
        // 获取母页面保存的该缓存信息, 判断是否为综合分析和预算执行查询进来的
        String parentViewType = "";
        // The model may not yet hold parenttype, or reading it may throw during early events, so a
        // failure is swallowed and the custom parameter is used instead.
        try {
            parentViewType = (String) getModel().getValue("parenttype");
        } catch (Exception ignore) {
        }
        // Both blank model values and failed reads fall back to the parenttype custom parameter.
        if (StringUtils.isEmpty(parentViewType)) {
            parentViewType = (String) this.getView().getFormShowParameter().getCustomParam("parenttype");
        }

        // The parent keys its serialized data manager by analysis type, for example
        // "<parenttype>_analysereportdatamanager_cache".
        String jsonKey = String.format("%s_analysereportdatamanager_cache", parentViewType);
        // This page's own copy is prefixed with its page id, so two open query pages do not share
        // one cache entry.
        String currentCacheKey = this.getView().getPageId() + jsonKey;
        // Without a parent view, or without a parent cache entry, only a copy stored earlier by
        // this page can be returned. Otherwise the result is null.
        IFormView parentView = this.getView().getParentView();
        if (Objects.isNull(parentView)) {
            // 是否在当前页面内存内已经存在了
            String currentCache = getPageCache().get(currentCacheKey);
            if (StringUtils.isNotEmpty(currentCache)) {
                return FpmSerializeUtil.deserialize(currentCache, ReportSearchCache.class);
            }
            return null;
        }

        // 综合分析和预算执行查询进来的，通过数据管理器获取系统和模板
        String parentManagerJson = parentView.getPageCache().get(jsonKey);
        // A missing parent entry falls back to this page's stored copy in the same way as having
        // no parent view.
        if (StringUtils.isEmpty(parentManagerJson)) {
            // 是否在当前页面内存内已经存在了
            String currentCache = getPageCache().get(currentCacheKey);
            if (StringUtils.isNotEmpty(currentCache)) {
                return FpmSerializeUtil.deserialize(currentCache, ReportSearchCache.class);
            }
            return null;
        }

        // The parent's data manager is the source of the system and the template.
        ReportDataManagerV2 parentManager = FpmSerializeUtil.deserialize(parentManagerJson, ReportDataManagerV2.class);
        // 是否在当前页面内存内已经存在了
        String currentCache = getPageCache().get(currentCacheKey);
        // The cache is built from the parent only once. Later calls return the stored copy, so
        // later parent changes are not picked up.
        ReportSearchCache currentCacheModel;
        // First call: a new cache holding this page id, the parent's system and template is built,
        // serialized and stored.
        if (StringUtils.isEmpty(currentCache)) {
            currentCacheModel = new ReportSearchCache();
            currentCacheModel.setPageId(this.getView().getPageId());
            currentCacheModel.setSystem(parentManager.getSystem());
            currentCacheModel.setTemplate(parentManager.getReportTemplate());
            String serializeCache = FpmSerializeUtil.serialize(currentCacheModel);
            this.getPageCache().put(currentCacheKey, serializeCache);
        } else {
            // Later calls deserialize the stored copy, giving a fresh object each time, so changes
            // to it are not saved back.
            currentCacheModel = FpmSerializeUtil.deserialize(currentCache, ReportSearchCache.class);
        }
        return currentCacheModel;
    }

    /**
     * Checks a new metric selection. The rows of the multi-value field carry the member under
     * "fbasedataid", and rows without one are skipped. TemplateInfoHelper decides whether any
     * chosen calculated metric lacks its base metric factors. If so, a tip is shown and the field
     * is restored to oldValue.
     */
    private void tipSelectedInvalidMetricIfNeed(DynamicObjectCollection selectedMetricMemberDyColl, Object oldValue) {
        List<Long> metricMemberIds = selectedMetricMemberDyColl.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        // Receives only the member primary keys, cast to Long.
        boolean nonExistBaseMetricTypeIfAnalyseMetricNeed = TemplateInfoHelper.nonExistBaseMetricTypeIfAnalyseMetricNeed(metricMemberIds);
        if (nonExistBaseMetricTypeIfAnalyseMetricNeed) {
            this.getView().showTipNotification(ResManager.loadKDString("分析指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                    "SynthesisQueryReportPlugin_10",
                    "tmc-fpm-formplugin"));
            // Restores the previous selection through the helper that writes the model without
            // data-changed handling, so this check is not run again for the restore.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "metric", oldValue);
        }
    }
}
