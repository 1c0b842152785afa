/*
 * Shows the plan balances a bill draws on, in a main grid of matched plan cells and a detail grid
 * for the selected cell. On data binding or after the refresh operation, queryData loads the bill
 * named by the form's custom parameters, converts it to write-type control parameters, queries
 * balances and writes one main row per result, then clicks the first row. Each row click runs
 * queryDetail, which queries that cell's detail records into the detail grid. setValue fills both
 * grids, deriving field keys by swapping the "entry_" prefix, and CONFIG_MAP's key prefixes pick
 * each query's dimensions.
 */
package kd.tmc.fpm.formplugin.query;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.impl.ControlBizService;
import kd.tmc.fpm.business.mvc.service.impl.ControlContextFillBackPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.MatchFieldRelateMergeKeyPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ReportOrgEnableDatePostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.SubjectCheckPostProcessorImpl;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.utils.DateTimeUtil;

@SuppressWarnings("SpellCheckingInspection")
public class QueryBalancePluginEdit extends AbstractBasePlugIn {

    /**
     * Custom parameter key under which the opener passes the primary key of the bill to check;
     * read in queryData.
     */
    private static final String PARAM_PK_VALUE = "PARAM_PK_VALUE";

    /**
     * Custom parameter key holding the entity number used together with PARAM_PK_VALUE to load the
     * bill.
     */
    private static final String PARAM_ENTITY_NUMBER = "PARAM_ENTITY_NUMBER";

    private IControlRepository controlRepository = new ControlRepository();

    /**
     * Service that runs both the balance query for the bill and the detail query for a selected
     * row.
     */
    private IControlBizService bizService = new ControlBizService();

    private static final Log logger = LogFactory.getLog(QueryBalancePluginEdit.class);

    /** 字段标识 --> 维度及明细类型 */
    private static final Map<String, BalanceResultInfo.DimensionAndDetailType> CONFIG_MAP;

    static {
        // Keys starting with "entry_" are the main grid's dimension fields: they are passed to the
        // balance query and used to read a row's dimension values. Keys starting with "detail_"
        // describe the detail grid's columns and seed the detail query's config map.
        Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionAndDetailTypeMap = new HashMap<>(16);
        dimensionAndDetailTypeMap.put("entry_orgmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.ORG));
        dimensionAndDetailTypeMap.put("entry_currencymem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CURRENCY));
        dimensionAndDetailTypeMap.put("entry_subjectmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SUBJECTS));
        dimensionAndDetailTypeMap.put("entry_periodmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.PERIOD));
        dimensionAndDetailTypeMap.put("detail_settletypemem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SETTLEMENT_TYPE));
        dimensionAndDetailTypeMap.put("detail_subjectmem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SUBJECTS));
        dimensionAndDetailTypeMap.put("detail_companymem", new BalanceResultInfo.DimensionAndDetailType(DimensionType.COMPANY));
        dimensionAndDetailTypeMap.put("detail_extmem1", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CUSTOM));
        dimensionAndDetailTypeMap.put("detail_extmem2", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CUSTOM));
        dimensionAndDetailTypeMap.put("detail_extmem3", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CUSTOM));
        dimensionAndDetailTypeMap.put("detail_opusertype", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONNTERPARTY_TYPE));
        dimensionAndDetailTypeMap.put("detail_opusername", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.COUNTERPARTY_NAME));
        dimensionAndDetailTypeMap.put("detail_bankcate", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BANK_CATE));
        dimensionAndDetailTypeMap.put("detail_businesspartner", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BUSINESS_PARTNER));
        dimensionAndDetailTypeMap.put("detail_contractno", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONTRACT_NO));
        dimensionAndDetailTypeMap.put("detail_contractname", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONTRACT_NAME));
        dimensionAndDetailTypeMap.put("detail_plandate", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.PLAN_DATE));
        dimensionAndDetailTypeMap.put("detail_bankaccount", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.BANK_ACCOUNT));
        // Wrapped read-only because the map is shared static state; queryDetail, which needs to
        // add entries, first copies a filtered subset into a new map.
        CONFIG_MAP = Collections.unmodifiableMap(dimensionAndDetailTypeMap);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The listener makes every click on a main row reload the detail grid for that row;
        // queryData also fires it for row 0 after each load.
        EntryGrid entryGrid = this.getControl("entry_entryentity");
        // 添加分录行点击事件
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                int row = evt.getRow();
                // A negative index means no row is selected, so there is nothing to look up.
                if (row < 0) {
                    return;
                }
                DynamicObjectCollection entryEntity = QueryBalancePluginEdit.this.getModel().getEntryEntity("entry_entryentity");
                DynamicObject dynamicObject = entryEntity.get(row);
                QueryBalancePluginEdit.this.queryDetail(dynamicObject);
            }
        });

        // Registers the toolbar item "refresh"; the reload itself happens in afterDoOperation once
        // the refresh operation has run.
        this.addItemClickListeners("refresh");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Running the query before binding means both grids already hold rows when the form is
        // first shown.
        queryData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "refresh" is handled; it repeats the full load, which clears both grids first.
        switch (operateKey) {
            case "refresh": {
                this.queryData();
                break;
            }
        }
    }

    private void queryData() {
        // Both grids are cleared first so a refresh never appends to rows from an earlier load.
        this.getModel().deleteEntryData("entry_entryentity");
        this.getModel().deleteEntryData("detail_entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkValue = formShowParameter.getCustomParam(PARAM_PK_VALUE);
        String entityName = (String) formShowParameter.getCustomParam(PARAM_ENTITY_NUMBER);
        // The bill is reloaded from storage on each call, so a refresh picks up changes saved
        // since the form opened.
        DynamicObject billDynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, entityName);

        this.queryData(billDynamicObject);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_entryentity");
        // With no main rows there is no row to select, and the detail grid stays empty from the
        // clearing above.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        EntryGrid entryGrid = this.getControl("entry_entryentity");
        // Clicking row 0 programmatically fills the detail grid for the first result as if the
        // user had selected it.
        entryGrid.entryRowClick(0);
    }

    private void queryData(DynamicObject billDynamicObject) {
        // 构建控制参数
        ControlContext controlContext = new ControlContext();
        // These are attached to the context that is handed both to the parameter generator and to
        // the balance query below.
        controlContext.addControlExecuteParamPostProcessor(new ControlContextFillBackPostProcessor());
        controlContext.addControlExecuteParamPostProcessor(new MatchFieldRelateMergeKeyPostProcessor());
        controlContext.addControlExecuteParamPostProcessor(new ControlExecuteParamPostProcessorImpl());
        controlContext.addControlExecuteParamPostProcessor(new SubjectCheckPostProcessorImpl());
        controlContext.addControlExecuteParamPostProcessor(new ReportOrgEnableDatePostProcessor());
        // 按写入操作生成控制执行参数
        controlContext.setPlanExecuteOpType(PlanExecuteOpType.WRITE);
        // The bill is wrapped in a one-element array because the helper takes a batch; an empty
        // result ends the query with an error notification and leaves both grids empty.
        List<ControlExcuteServiceLogParamDTO> paramDTOList = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(new DynamicObject[]{billDynamicObject}, controlContext);
        if (CollectionUtils.isEmpty(paramDTOList)) {
            logger.info("调用GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite进行参数转换后，过滤调例外条件，参数为空");
            this.getView().showErrorNotification(ResManager.loadKDString("单据无法匹配到可用的资金计划体系及编报主体，请检查单据录入信息或前往“资金计划”>“计划体系”>“业务取数规则”进行相关设置。", "QueryBalancePluginEdit_1", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // 调用额度查询
        BalanceResult balanceResult = bizService.queryBalance(controlContext, paramDTOList, CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("entry_")).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        logger.info("查询结果:{}", balanceResult);
        // A failed query shows the service's error message as a tip and leaves the grids empty.
        if (!balanceResult.isQuerySuccess()) {
            this.getView().showTipNotification(balanceResult.getErrorMessage());
            return;
        }
        // 需隐藏的空字段集合
        Set<String> fieldSet = this.getNotVisibleFieldSet(true);
        // The "entry_" prefix keeps every field key unchanged, and the always-true predicate
        // enables the main-only fields written for each BalanceResultMainInfo.
        this.setValue(balanceResult.getBalanceResultInfoList(), "entry_", prefix -> true, fieldSet);
    }

    /**
     * Appends one row per result to the grid chosen by prefix and writes its report ids, amounts
     * and dimension values. fieldSet is mutated: every field that receives a non-empty value in
     * any row is removed, and whatever remains is hidden at the end.
     */
    private void setValue(List<BalanceResultInfo> balanceResultInfoList, String prefix, Predicate<String> isMain, Set<String> fieldSet) {
        logger.info("结果集:{},分录前缀：{}，是否主表:{}", balanceResultInfoList, prefix, isMain.test(prefix));
        if (CollectionUtils.isEmpty(balanceResultInfoList)) {
            return;
        }
        IDataModel model = this.getModel();
        // Rows are created in one batch and addRowArr holds their indexes in result order, so
        // index walks both lists together.
        int[] addRowArr = model.batchCreateNewEntryRow(this.getFieldByPrefix("entry_entryentity", prefix), balanceResultInfoList.size());
        int index = 0;
        for (BalanceResultInfo balanceResultInfo : balanceResultInfoList) {
            model.setValue(this.getFieldByPrefix("entry_dataid", prefix), balanceResultInfo.getReportDataId(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_reportid", prefix), balanceResultInfo.getReportId(), addRowArr[index]);
            // 主表信息
            if (isMain.test(prefix) && balanceResultInfo instanceof BalanceResultMainInfo) {
                BalanceResultMainInfo balanceResultMainInfo = (BalanceResultMainInfo) balanceResultInfo;
                model.setValue("entry_bodysys", balanceResultMainInfo.getSystemId(), addRowArr[index]);
                model.setValue("entry_periodstrategy", balanceResultMainInfo.getPeriodControlStrategy(), addRowArr[index]);
                model.setValue("entry_controlintensity", balanceResultMainInfo.getControlIntensity(), addRowArr[index]);
                model.setValue("entry_controlcoefficient", balanceResultMainInfo.getControlCoefficient(), addRowArr[index]);
                model.setValue("entry_detailcontrolbasis", balanceResultMainInfo.getDetailControlBasis(), addRowArr[index]);
                model.setValue("entry_amtunit", balanceResultMainInfo.getAmtUnit(), addRowArr[index]);
            }
            model.setValue(this.getFieldByPrefix("entry_planamt", prefix), balanceResultInfo.getPlanAmt(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_lockamt", prefix), balanceResultInfo.getLockAmt(), addRowArr[index]);
            model.setValue(this.getFieldByPrefix("entry_realamt", prefix), balanceResultInfo.getFactAmt(), addRowArr[index]);
            // Available amount is plan minus locked minus actual, e.g. plan 1000, locked 200,
            // actual 300 gives 500; all three amounts must be non-null.
            model.setValue(this.getFieldByPrefix("entry_availableamt", prefix), balanceResultInfo.getPlanAmt().subtract(balanceResultInfo.getLockAmt()).subtract(balanceResultInfo.getFactAmt()), addRowArr[index]);
            Map<String, Object> dimensionValueMap = balanceResultInfo.getDimensionValueMap();
            for (Map.Entry<String, Object> entry : dimensionValueMap.entrySet()) {
                String fieldName = entry.getKey();
                Object value = entry.getValue();
                // Empty values are skipped, which also keeps their field in fieldSet so the column
                // can be hidden.
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }
                if (fieldName.equals("detail_opusername")) {
                    // If the row's counterparty type is still blank when the name is reached, it
                    // is copied from the same map first, so the result does not depend on the
                    // order the map yields its entries.
                    Object opType = model.getValue("detail_opusertype", addRowArr[index]);
                    if (Objects.isNull(opType)) {
                        model.setValue("detail_opusertype", dimensionValueMap.get("detail_opusertype"), addRowArr[index]);
                    }
                }

                // A field with a value in any row stays visible.
                fieldSet.remove(fieldName);
                // DimValue results are base-data values: the field gets the value and its column
                // caption is set to the dimension's name, so the caption reflects the last row
                // written.
                if (value instanceof BalanceResultInfo.DimValue) {
                    BalanceResultInfo.DimValue dimValue = (BalanceResultInfo.DimValue) value;
                    model.setValue(fieldName, dimValue.getValue(), addRowArr[index]);
                    BasedataEdit control = this.getControl(fieldName);
                    control.setCaption(new LocaleString(dimValue.getName()));
                } else {
                    // Extension text fields take their caption from the result's dimension name
                    // map, and dates are formatted to text since these are single-line text
                    // fields.
                    if (fieldName.startsWith("detail_detailext")) {
                        // 单行文本字段赋值
                        Object dimensionName = balanceResultInfo.getDimensionNameMap().get(fieldName);
                        if (Objects.nonNull(dimensionName)) {
                            TextEdit textEdit = this.getControl(fieldName);
                            textEdit.setCaption(new LocaleString(dimensionName.toString()));
                        }
                        if (value instanceof Date) {
                            value = DateTimeUtil.formatDate((Date) value);
                        }
                    }
                    model.setValue(fieldName, value, addRowArr[index]);
                }
            }
            index++;
        }
        // 隐藏空字段列
        if (!CollectionUtils.isEmpty(fieldSet)) {
            logger.info("隐藏为空的字段列:{}", fieldSet);
            this.getView().setVisible(Boolean.FALSE, fieldSet.toArray(new String[0]));
        }
    }

    /**
     * Maps a main-grid field key to the grid given by prefix, e.g. "entry_planamt" with "detail_"
     * becomes "detail_planamt"; a key already starting with the prefix, as every key does with
     * "entry_", is returned unchanged. replace touches every "entry_" occurrence, so keys must
     * contain it only as their prefix.
     */
    private String getFieldByPrefix(String defaultField, String prefix) {
        if (defaultField.startsWith(prefix)) {
            return defaultField;
        }
        return defaultField.replace("entry_", prefix);
    }

    /**
     * Returns the columns to hide unless a result fills them: the main grid gets an empty set, so
     * nothing there is hidden, while the detail grid gets a new set holding every "detail_" key of
     * CONFIG_MAP, which callers add to and remove from.
     */
    private Set<String> getNotVisibleFieldSet(boolean isMain) {
        if (isMain) {
            return Collections.emptySet();
        }
        Set<String> fieldSet = CONFIG_MAP.keySet().stream()
                .filter(fieldName -> fieldName.startsWith("detail_"))
                .collect(Collectors.toSet());
        fieldSet.add("detail_extmem1");
        fieldSet.add("detail_extmem2");
        fieldSet.add("detail_extmem3");

        return fieldSet;
    }

    private void queryDetail(DynamicObject dynamicObject) {
        // The detail panel is hidden up front and shown again only when the detail query returns
        // rows, so a null row, a failed query or an empty result all leave it hidden.
        this.getView().setVisible(Boolean.FALSE, "advconap1");
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        // Assumes the row has a plan system set; the system id selects the extra detail field
        // mappings, returned as dimension type number to control key.
        Long systemId = (Long) dynamicObject.getDynamicObject("entry_bodysys").getPkValue();
        Map<String, String> queryBalanceMappingWithoutEntry = DimensionMappingHelper.getQueryBalanceExtraMappingWithoutEntry(systemId);
        // The row's base-data key for each "entry_" dimension, keyed by its dimension type,
        // identifies the plan cell whose details are read, so each of these fields must hold a
        // value.
        QueryDetailParam queryDetailParam = QueryDetailParam.builder()
                .reportId(dynamicObject.getLong("entry_reportid"))
                .reportDataId(dynamicObject.getLong("entry_dataid"))
                .systemId(systemId)
                .dimensionValMap(CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("entry_"))
                        .collect(Collectors.toMap(Map.Entry::getValue, entry -> dynamicObject.getDynamicObject(entry.getKey()).getPkValue())))
                .configMap(CONFIG_MAP.entrySet().stream().filter(entry -> entry.getKey().startsWith("detail_"))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .build();
        // The system's extra mappings are added to the copied config map so their controls are
        // filled too; a control key already present is overwritten.
        for (Map.Entry<String, String> extraMappingEntry : queryBalanceMappingWithoutEntry.entrySet()) {
            String dimType = extraMappingEntry.getKey();
            String controlName = extraMappingEntry.getValue();
            queryDetailParam.getConfigMap().put(controlName, new BalanceResultInfo.DimensionAndDetailType(DetailDimType.getDimsionByNumber(dimType)));
        }
        logger.info("明细查询参数：{}", queryDetailParam);
        BalanceResult balanceResult = bizService.queryBalanceDetail(queryDetailParam);
        logger.info("明细查询结果：{}", balanceResult);
        // The detail grid is cleared before checking the result, so a failed query leaves no rows
        // from the previously selected row.
        this.getModel().deleteEntryData("detail_entryentity");
        if (!balanceResult.isQuerySuccess()) {
            this.getView().showTipNotification(balanceResult.getErrorMessage());
            return;
        }
        List<BalanceResultInfo> balanceResultInfoList = balanceResult.getBalanceResultInfoList();
        if (CollectionUtils.isEmpty(balanceResultInfoList)) {
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "advconap1");
        // 需隐藏的空字段集合
        Set<String> fieldSet = this.getNotVisibleFieldSet(false);
        // The system's extra controls join the hide candidates; all candidates are first made
        // visible, undoing columns hidden for an earlier row, and setValue then hides those left
        // empty.
        fieldSet.addAll(queryBalanceMappingWithoutEntry.values());
        this.getView().setVisible(Boolean.TRUE, fieldSet.toArray(new String[0]));
        // The always-false predicate skips main-only fields, and the "detail_" prefix redirects
        // report ids and amounts to the detail grid's fields.
        this.setValue(balanceResultInfoList, "detail_", prefix -> false, fieldSet);
    }

}
