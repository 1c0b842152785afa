package kd.tmc.fpm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FpmPageShowType;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

@SuppressWarnings("rawtypes")
public class ReportPlanPlugin extends AbstractSpreadPlugin implements IReportManageView, IReportVerifyView, HyperLinkClickListener {
    private IReportManageController controller;
    private IReportVerifyController verifyController;


    private CellDataSource cellDS;

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(
                (String) this.getPageId()));
        CacheCell cell = dataSource.getCell(args.getR(), args.getC());
        // An unknown cell gets no setLookupData call at all.
        if(cell == null) return;

        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;

        if(cellType == CellTypeEnum.F7WIDGET) {
            Object billSign = cell.getWidgetValue();
            if(billSign == null || billSign.toString().isEmpty()) return;
            params = this.queryBaseDataInfo(billSign, args);
        } else if(cellType == CellTypeEnum.DOWNBOXWIDGET
                || cellType==CellTypeEnum.MUTITYPEWIDGET) {

            Map<String, Object> comboxValues = (Map<String, Object>)cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for(Map.Entry<String, Object> entry : entries){
                List<Object> param = new ArrayList<>();
                // Each combo entry becomes [value, value, key]. This matches the [id, number,
                // name] rows of queryBaseDataInfo, so the value serves as both id and number and
                // the key is shown as the name.
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // "r" and "c" go back with the data so the client can match the rows to the cell that
        // asked. For other cell types, "data" is null.
        iClientViewProxy.invokeControlMethod(getSpreadKey(), "setLookupData", new Object[] { f7Params });
    }


    /*
     * 查找基础资料 billSign 单据标识 args
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args){
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";

        // Bank category and business partner skip the metadata lookup and keep the "name"/"number"
        // defaults. Every other bill sign must resolve to a BasedataEntityType, or the cast fails.
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper
                    .getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }

        // An entity without a name or number property yields an empty list and no query.
        if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
            return result;
        }
        // Assumes the controller is a ReportManageController, which getOrCreateReportController
        // creates. The search text is trimmed, so args.getValue() must not be null.
        List<QFilter> f7Filters = ((ReportManageController)this.getOrCreateReportController())
                .getF7Filter(args.getR(), args.getC(), args.getValue().trim());

        //供应商、用户、组织、客户只取启用且已审核的数据
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org", "bd_customer").contains((String) billSign)) {
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }

        //查询
        DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(),
                String.join(",", "id", nameProperty, numberProperty),
                f7Filters.toArray(new QFilter[0]),
                "", 20);

        //组装数据
        for(DynamicObject element : elements) {
            List<Object> param = new ArrayList<>(3);
            param.add(element.getString("id"));
            param.add(element.getString(numberProperty));
            param.add(element.getString(nameProperty));
            result.add(param);
        }

        return result;
    }

    /**
     * 点击基础资料字段单位，会弹出更大的弹窗列表显示具体的字段明细
     */
    @Override
    public void spreadF7Click(int row, int col) {
        CellDataSource dataSource = new CellDataSource(new FpmPageCacheService(
                (String) this.getPageId()));
        CacheCell cell = dataSource.getCell(row, col);
        if (cell == null)
            return;

        String billSign = (String)Optional.ofNullable(cell.getWidgetValue())
                .map(o -> o.toString()).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(billSign)) {
            return;
        }
        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        // Null search text applies only the cell's own filters, unlike the typed-text lookup.
        List<QFilter> f7Filters = ((ReportManageController) getOrCreateReportController()).getF7Filter(row, col, null);

        //没有名称或编码属性的基础资料不显示任何数据
        if(!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(),
                DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
                // A "1 != 1" filter makes the list show nothing. This matches the empty result
                // that queryBaseDataInfo returns for the same entities.
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }

        //供应商、用户、组织、客户只取启用且已审核的数据
        if(Arrays.asList("bd_supplier", "bos_user", "bos_org", "bd_customer").contains(billSign)) {
            f7Filters.add(new QFilter("enable", "=", "1"));
            f7Filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        }

        filters.addAll(f7Filters);
        this.getView().showForm(spreadJSF7ListForm);
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        // Records which cell opened the list. The list is registered with close callback
        // "spreadjs_f7winclose_callback".
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * 把选中的基础资料回填到单元格
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {

        // Nothing is written when both name and number are empty.
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            return;
        }

        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // A zero id means the picked row has no numeric key, so the number is stored instead. The
        // id must be numeric text, or parsing throws.
        value = !Long.valueOf(value.toString()).equals(0L) ? value : arg.getNumber();
        cell.setNewValue(value);
        cell.setValue(value);

        // Report data is updated before the spread command pushes the same cell to the client.
        this.getOrCreateReportController().updateReportData(Collections.singletonList(cell));
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0,
                false).generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }


    /**
     * Created lazily on first use and reused for the life of the plugin.
     */
    protected IReportManageController getOrCreateReportController() {
        if (null == this.controller) {
            this.controller = (IReportManageController)new ReportManageController((IReportManageView)this);
        }
        return this.controller;
    }

    protected IReportVerifyController getReportVerifyController() {
        if(null == this.verifyController) {
            this.verifyController = new ReportVerifyControllerImpl(this);
        }
        return this.verifyController;
    }

    /**
     * Fills the header fields from fpm_report and returns the loaded report. Throws KDBizException
     * when the report no longer exists.
     */
    private DynamicObject initBaseInfo(Long reportId) {
        IDataModel dataModel = this.getView().getModel();
        // The report id is kept as text. afterOpRefreshField and checkHaveChild parse it back to
        // Long.
        dataModel.setValue("reportid", String.valueOf(reportId));
        DynamicObject reportDy =
                TmcDataServiceHelper.loadSingle("fpm_report",
                        String.join(",",
                                    ReportProp.getBillHeadProp()) + "," +
                                    "template" + "," +
                                    "returncomments" + "," +
                                    "company",
                              new QFilter[] { new QFilter("id", "=", reportId) });
        if (Objects.isNull(reportDy)) {
            throw new KDBizException(
                    ResManager.loadKDString("当前编制表已被删除。", "ReportPlanPlugin_26", "tmc-fpm-formplugin", new Object[0]));
        }

        dataModel.setValue("returncomments", reportDy.getString("returncomments"));
        dataModel.setValue("bodysys", reportDy.getDynamicObject("bodysys"));
        dataModel.setValue("reportorg", reportDy.getDynamicObject("reportorg"));
        dataModel.setValue("reportperiod", reportDy.getDynamicObject("reportperiod"));
        dataModel.setValue("name", reportDy.getString("name"));

        Object informant = reportDy.get("informant");
        // A null informant leaves the current creator in place.
        if(informant != null) {
            dataModel.setValue("creator", reportDy.get("informant"));
        }

        DynamicObjectCollection curMemberCol = (DynamicObjectCollection)reportDy
                .getDynamicObjectCollection("currencyrange");
        // An empty currency range leaves the field unchanged.
        if(curMemberCol != null && curMemberCol.size()!=0) {
            dataModel.setValue("currencyrange", curMemberCol);
        }

        dataModel.setValue("company", reportDy.getDynamicObject("company"));

        DynamicObject exchangeTable = reportDy.getDynamicObject("exratetable");
        if(exchangeTable != null) {
            dataModel.setValue("exratetable", exchangeTable.getString("name"));
        }
        Date exchangeratedate = reportDy.getDate("exchangeratedate");
        if (exchangeratedate != null) {
            dataModel.setValue("exchangeratedate",exchangeratedate);
        }
        DynamicObject templateDy = reportDy.getDynamicObject("templatebak");

        // "templatebak" must be present, or this read fails.
        String amtUnit = templateDy.getString("amountunit");
        dataModel.setValue("amtunits", amtUnit);
        // FROMPARENT replaces the unit with the parent template's amount unit, so "parenttemplate"
        // must be present in that case.
        if (AmountUnitEnum.FROMPARENT.getValue().equals(amtUnit)) {
            DynamicObject parentTemplate = reportDy.getDynamicObject("parenttemplate");
            dataModel.setValue("amtunits", parentTemplate.getString("amountunit"));
        }

        boolean isMainTable = templateDy.getBoolean("ismaintable");
        // Linked search of children is offered only on a main table.
        this.getView().setVisible(isMainTable, new String[] { "linksearchchild" });

        // "0" marks a main table and "1" a sub table.
        String reportType = isMainTable ? "0" : "1";
        dataModel.setValue("reporttype", reportType);

        // 编制表状态和计划状态
        dataModel.setValue("billstatus", reportDy.get("billstatus"));
        dataModel.setValue("planstatus", reportDy.get("planstatus"));
        dataModel.setValue("zeroreport", reportDy.get("zeroreport"));

        return reportDy;
    }

    /**
     * 根据各种状态，对界面元素进行显示控制
     */
    private void permissionContr() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");

        if(FpmPageShowType.isWrite(pageType)) {
            this.getView().setVisible(true, new String[] { "save", "submit", "audit", "moreaction",
                            "smartplangetval" });

        } else if(FpmPageShowType.isLinkSearchSub(pageType)) {

            this.getView().setVisible(false, new String[] { "save", "submit", "audit",
                            "moreaction", "smartplangetval",
                            "addattach" });

            this.getView().setVisible(false, new String[] { "linkquery",
                            "addattach"});
            // The split panel and field set are collapsed only when those controls exist on the
            // form.
            SplitContainer splitContainer = (SplitContainer)this.getControl("splitcontainerap");
            if(Objects.nonNull(splitContainer)) {
                splitContainer.setCollapse("splitpanelap1", true);
            }

            Container fieldContainer = (Container)this.getControl("fieldsetpanelap");
            if(Objects.nonNull(fieldContainer)) {
                fieldContainer.setCollapse(true);
            }
        } else if(FpmPageShowType.isInReportView(pageType)) {
            this.getView().setVisible(false, new String[] { "save", "submit",
                            "audit", "importdata","smartplangetval", "showmapset", "showinoutcoll" });

            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            // A missing "ISSMARTVER" counts as false. Any other value must be a Boolean.
            boolean isSmartVersion = isSmartVersionObj == null ? false : (Boolean) isSmartVersionObj;

            if (isSmartVersion){
                this.getView().setVisible(false, new String[] {"linkquery" });
            }
        } else {
            this.getView().setVisible(false, new String[] { "save", "submit", "audit",
                            "moreaction", "smartplangetval",
                            "addattach" });

            Object isSmartVersionObj = this.getView().getFormShowParameter().getCustomParam("ISSMARTVER");
            boolean isSmartVersion = isSmartVersionObj == null ? false : (Boolean) isSmartVersionObj;

            if( isSmartVersion ){
                this.getView().setVisible(false, new String[] { "linkquery","addattach"});
            }
        }
    }


    /**
     * 获取编制表预算组织及页面维度成员的ID
     */
    private List<Long> getPageDimMemberIds() {
        // The report org always comes first. The page dimensions are appended only when set, so
        // the list holds one to three ids.
        List<Long> pageDimMemberIds = new ArrayList<>(2);
        //编制表 预算组织
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimMemberIds.add(reportOrgId);

        Long pageDimId1 = (Long) Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim1"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId1 != null) {
            pageDimMemberIds.add(pageDimId1);
        }

        Long pageDimId2 = (Long) Optional.ofNullable((DynamicObject)this.getView().getModel().getValue("pagedim2"))
                .map(num -> Long.valueOf(num.getPkValue().toString())).orElseGet(() -> null);
        if (pageDimId2 != null) {
            pageDimMemberIds.add(pageDimId2);
        }
        return pageDimMemberIds;
    }

    /**
     * Cached per plugin instance. The F7 handlers above build a fresh data source on every call.
     */
    private CellDataSource getCellDS() {
        cellDS = cellDS == null ? new CellDataSource(
                new FpmPageCacheService(this.getPageId())) : cellDS;
        return cellDS;
    }

    private void afterOpRefreshField(String opName) {
        IDataModel dataModel = getView().getModel();
        // A missing report id becomes 0 and skips the refresh.
        Long reportId = (Long) Optional.ofNullable(getView().getModel().getValue("reportid"))
                .map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);

        if(reportId.compareTo(0L) == 0) {
            return;
        }
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(
                reportId, EntityMetadataCache.getDataEntityType("fpm_report"));

        // Only the creator is refreshed after an operation, and only when an informant is set.
        Object informant = reportDy.get("informant");
        if(informant != null) {
            dataModel.setValue("creator", reportDy.get("informant"));
        }
    }

    private void checkHaveChild(BeforeDoOperationEventArgs args) {
        Long reportId = Long
                .valueOf(this.getModel().getValue("reportid").toString());
        DynamicObject reportMain = TmcDataServiceHelper.loadSingle(reportId,
                EntityMetadataCache.getDataEntityType("fpm_report"));
        DynamicObject[] ids = getSubReport(reportMain);
        // Cancels the operation with a tip when no sub report exists. "reportid" must be set,
        // because a missing value throws before this check.
        if (Objects.isNull(ids) || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有关联数据", "ReportPlanPlugin_25",
                    "tmc-fpm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 获取派生子编制表
     *
     * @param reportMain 主编制表
     * @return 符合条件的子编制表数据
     */

    private DynamicObject[] getSubReport(DynamicObject reportMain) {
        // Returns null when the body system, template, report org or any period is missing.
        // Callers treat null like an empty array.
        DynamicObject bodySysDy = (DynamicObject) reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = (DynamicObject) reportMain.getDynamicObject("templatebak");
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)) {
            return null;
        }
        // 取当前编制表的预算组织和期间范围的第一个期间，用于查询子编制表
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper
                .getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        //获取 主编制表下的期间范围的 最早期间
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream()
                .map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        // This load fetches only ids, keeping periods that belong to this body system and have the
        // period dimension type. They are then fully loaded so the sort below has its fields.
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[] { new QFilter("id", "in", periodObjArr),
                        new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                        new QFilter("bodysystem", "=", bodySysDy.getPkValue())});

        Object[] memIdArr = Arrays.stream(periodMemberIdArr)
                .map(DataEntityBase::getPkValue).toArray();

        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr,
                EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

        // After sorting by getPeriodCompareDate, the first element is the earliest period. An
        // empty period list returns null.
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr)
                .sorted(Comparator.comparing(ReportPlanPlugin::getPeriodCompareDate))
                .findFirst();
        if (!optional.isPresent()) {
            return null;
        }
        DynamicObject periodDy = optional.get();

        //按父模板、最早期间和预算组织查找子编制表
        DynamicObject[] ids = TmcDataServiceHelper
                .load("fpm_report", "id"
                        , new QFilter[]{new QFilter("parenttemplate.id", "=",
                                Long.valueOf(templateDy.getLong("templateid"))),
                                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                                new QFilter("reportorg", "=", reportOrg.getPkValue())});
        return ids;
    }
}
