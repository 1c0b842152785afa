/*
 * Backs the evaluated-amount page of a summary plan. It fills a summary entry and, for the
 * selected summary row, a tree of reporting-unit detail rows in a sub-entry, then keeps the
 * summary amount in step with edits to the detail amounts. The plugin implements the view
 * interface it hands to its controller. loadData asks the controller to load, and the view
 * callbacks initialize(record) and initializeSubEntry fill the two entries. A click on a summary
 * row whose entry_needload flag is TRUE requests that row's detail data. Editing a detail amount
 * runs upperSum, which moves ancestor subject rows by the same delta and rebuilds the summary
 * amount across currencies and amount units. A successful save turns the model into an
 * ApprovedAmountRecord for the controller. Detail-input rows open a modal detail form, and closing
 * it reloads the sub-entry.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtDetailParam;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.controller.impl.EvaluateAmtControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.EvaluateAmtProp;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.lang3.tuple.Pair;

public class EvaluateAmtPlugin extends AbstractFormPlugin implements IEvaluateView {
    /**
     * Created on first use by getOrCreate with this plugin as its view; every controller call in
     * the plugin goes through getOrCreate.
     */
    private IEvaluateAmtController evaluateAmtController;

    /**
     * 树形缩进符号
     */
    private static final String TREE_TAB = "  ";

    /**
     * 互斥锁会话缓存KEY
     */
    private static final String MUTEX_LOCK_CACHE_KEY = "MUTEX_LOCK_CACHE_KEY";

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads before binding so the header and summary rows exist when the form first binds.
        loadData();
    }

    @Override
    public void initialize() {
        super.initialize();

        EntryGrid entryGrid = this.getControl("entryentity");
        // 行点击
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);

                int row = evt.getRow();
                // A row index of -1 carries no summary row, so there is nothing to load.
                if (row == -1) {
                    return;
                }

                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                DynamicObject dynamicObject = entryEntity.get(row);
                Boolean needLoad = dynamicObject.getBoolean("entry_needload");
                // entry_needload acts as a load-once flag. It is set TRUE when summary rows are
                // created and by reloadSubEntry, and set FALSE by initializeSubEntry, so clicking
                // an already loaded row again leaves its sub-entry as it is.
                if (needLoad) {
                    // 汇总方案记录
                    Long sumRecordId = (Long) getModel().getValue("sumrecordid");
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_summarycurrencymap");
                    // The summary currencies stored on the row, as primary keys. Empty basedata
                    // entries are dropped, and an empty collection gives an empty list.
                    List<Long> currencyIds = EmptyUtil.isEmpty(dynamicObjectCollection) ? Collections.emptyList() : dynamicObjectCollection.stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .filter(Objects::nonNull)
                            .map(DataEntityBase::getPkValue)
                            .map(Long.class::cast)
                            .collect(Collectors.toList());
                    // Asks the controller for the detail rows behind this summary row. It passes
                    // the sum record, every sub reporting unit on the header, the row's joined
                    // report data ids, its approval data id, its summary currencies and its own
                    // currency.
                    getOrCreate().loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO.builder()
                            .sumRecordId(sumRecordId)
                            .allSubOrgId(getAllSubReportOrgIds())
                            .reportDataIdStr(dynamicObject.getString("entry_sumreportdataids"))
                            .approvalId(dynamicObject.getLong("entry_sumapprovalid"))
                            .currencyIds(currencyIds)
                            .currencyId((Long) dynamicObject.getDynamicObject("entry_currency").getPkValue())
                            .build());
                }
            }
        });

        // 子分录点击
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // A hyperlink in the sub-entry opens the detail form for just that one row, and only when
        // its fill way is detail input. Other rows ignore the click.
        subEntryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // Sub-entry rows belong to the selected summary row, so that row's index is needed to
            // reach the clicked detail row.
            int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject sumEntry = dataEntity.getDynamicObjectCollection("entryentity").get(currentIndex);
            DynamicObject dynamicObject = sumEntry.getDynamicObjectCollection("subentryentity")
                    .get(rowIndex);

            String fillWay = dynamicObject.getString("eval_fillway");
            if (Objects.equals(fillWay, ReportInputType.DETAIL_INPUT.getNumber())) {
                openDetailForm(sumEntry, Collections.singletonList(dynamicObject));
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // batchevaldetail opens the detail form for all detail-input rows of the current summary
        // row. refresh reloads the header and summary entry through loadData.
        switch (operateKey) {
            case "batchevaldetail":
                batchEvalDetail();
                break;
            case "refresh":
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Post-processing is skipped only when a result exists and reports failure. A missing
        // result is treated as success.
        if (EmptyUtil.isNoEmpty(operationResult) && !operationResult.isSuccess()) {
            return;
        }

        switch (operateKey) {
            case "save":
                // After a successful save, the form's current state is rebuilt as a record and
                // handed to the controller.
                ApprovedAmountRecord amountRecord = getApprovedAmountRecord();
                getOrCreate().save(amountRecord);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize(ApprovedAmountRecordMore record) {
        ApprovedAmountRecord amountRecord = record.getRecord();
        // Only when opened from a search result does the header come from the stored record.
        // Otherwise setHead has already filled it from the form parameters in loadData.
        if (isFromSearch()) {
            initHead(amountRecord);
        }

        // 汇报单位成员
        List<Long> subReportOrgIdS = record.getAllSubOrgIds();
        // The sub reporting units are written as a multi-select basedata value from their ids.
        // getScore, getSubMemberObjectMap and getAllSubReportOrgIds read them back later.
        getModel().setValue("subreportorg", subReportOrgIdS.toArray());

        // 获取模板头信息
        Report sumPlanReport = record.getSumPlanReport();
        ReportTemplate template = sumPlanReport.getTemplate();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Map<Long, Integer> customDimSeqMap = record.getCustomDimSeqMap();
        // Keys of the template's non-detail dimensions. A custom dimension is keyed as its type
        // number plus "_" plus its sequence, so a custom dimension with sequence 2 gives "<custom
        // number>_2", the same form as the keys of the field maps. Only dimensions in this set are
        // written to summary rows.
        Set<String> dimNumberSet = allTemplateDim.stream()
                .filter(templateDim -> !templateDim.isDetailDim())
                .map(templateDim -> {
                    if (templateDim.getDimType().isCustomDim()) {
                        return templateDim.getDimType().getNumber() + "_" + customDimSeqMap.get(templateDim.getDimensionId());
                    }
                    return templateDim.getDimType().getNumber();
                })
                .collect(Collectors.toSet());

        // 填充汇总行
        List<EvalReportData> reportDataList = record.getReportDataList();
        List<ApprovedAmountAmtInfo> amountAmtInfoList = amountRecord.getAmountAmtInfoList();
        // Saved approved amounts keyed by report data id. Collectors.toMap throws
        // IllegalStateException if two entries share an id.
        Map<Long, ApprovedAmountAmtInfo> amtInfoMap = EmptyUtil.isEmpty(amountAmtInfoList)
                ? Collections.emptyMap()
                : amountAmtInfoList.stream()
                .collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        // 清除行数据
        getModel().deleteEntryData("entryentity");
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // 汇总币种维度
        Map<Long, List<Long>> currencyListMap = record.getCurrencyListMap();
        // 计划成员不为空
        int[] rows = getModel().batchCreateNewEntryRow("entryentity", reportDataList.size());
        int index = 0;
        Map<String, Boolean> visibleMap = new HashMap<>(8);
        AmountUnitEnum approvedDefaultAmtUnitEnum = AmountUnitEnum.get((String) getModel().getValue("amtunit"));
        for (EvalReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // A fixed copy of index for the lambda, since index itself is advanced at the end of
            // the loop.
            int rowIndex = index;
            // Writes each dimension value into its summary field when the dimension is in
            // dimNumberSet. visibleMap collects which fields received a value in any row.
            setEntryMemberField(
                    visibleMap,
                    num -> dimNumberSet.contains(num),
                    dimList,
                    dimValList,
                    EvaluateAmtProp.SUM_ENTRY_DIM_TYPE_FIELD_MAP,
                    record.getCustomDimSeqMap(),
                    pair -> getModel().setValue((String) pair.getLeft(), pair.getRight(), rows[rowIndex]));

            // The saved approval for this report data, if any, decides the evaluated amount below.
            ApprovedAmountAmtInfo approvedAmountAmtInfo = amtInfoMap.get(reportData.getApprovalReportDataId());

            // The row's currency dimension value, or null when the data has none.
            Long currencyId = (Long) reportData.getDimValByDimType(DimensionType.CURRENCY, null);
            // 汇总币种维度
            List<Long> currencyList = currencyListMap.getOrDefault(currencyId, new ArrayList<>(2));
            if (!currencyList.contains(currencyId)) {
                currencyList.add(currencyId);
            }
            if (EmptyUtil.isNoEmpty(currencyList)) {
                getModel().setValue("entry_summarycurrencymap", currencyList.toArray(new Long[0]), rows[index]);
            }
            getModel().setValue("entry_sumapprovalid", reportData.getApprovalReportDataId(), rows[index]);
            getModel().setValue("entry_sumreportdataids", reportData.getReportDataIdStr(), rows[index]);
            // Marks the row so its first click loads the sub-entry.
            getModel().setValue("entry_needload", Boolean.TRUE, rows[index]);

            // 上报金额
            AmountUnitEnum dataAmtUnitEnum = AmountUnit.convert(reportData.getAmountUnit());
            // The reported amount is converted from the data's own unit to the header unit read
            // before the loop.
            BigDecimal reportPlanAmt = AmountUtil.convert(dataAmtUnitEnum, approvedDefaultAmtUnitEnum, reportData.getReportPlanAmt());
            getModel().setValue("entry_reportamt", reportPlanAmt, rows[index]);

            // 预估金额
            BigDecimal evaluateAmt = EmptyUtil.isEmpty(approvedAmountAmtInfo) ? reportData.getOriginalPlanAmt() : approvedAmountAmtInfo.getApprovedAmt();
            evaluateAmt = AmountUtil.convert(dataAmtUnitEnum, approvedDefaultAmtUnitEnum, evaluateAmt);
            // The post-increment moves to the next row only after this row's last write.
            getModel().setValue("entry_evaluateamt", evaluateAmt, rows[index++]);

        }

        // 维度类型动态显示、隐藏
        for (String filed : EvaluateAmtProp.SUM_ENTRY_DIM_TYPE_FIELD_MAP.values()) {
            if (Objects.equals(Boolean.TRUE, visibleMap.get(filed))) {
                continue;
            }
            this.getView().setVisible(Boolean.FALSE, filed);
        }

        // 系统主键
        Long systemId = ((DynamicObject) getModel().getValue("bodysys")).getLong("id");

        // 维度集合
        DynamicObjectCollection dimDyColl = QueryServiceHelper.query("fpm_dimension",
                String.join(
                        ",", "id", "name", "basedata"),
                new QFilter[]{new QFilter("bodysystem", "=", systemId)});

        // 填充自定义维度名称
        setCustomDimFieldName(EvaluateAmtProp.SUM_ENTRY_DIM_TYPE_FIELD_MAP, dimDyColl, record.getCustomDimSeqMap());

        getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Triggers the refresh operation, which beforeDoOperation answers with another loadData
        // after the one run in beforeBindData. The sub-entry is then redrawn.
        getView().invokeOperation("refresh");
        getView().updateView("subentryentity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Both the batch button and a sub-entry hyperlink open the detail form with the action id
        // batchevaldetail, so closing it from either place reloads the current row's sub-entry.
        switch (actionId) {
            case "batchevaldetail":
                reloadSubEntry();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化子分录信息
     * @param resultList
     */
    @Override
    public void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> resultList) {
        // 子分录先删除不需要的行
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The current summary row's detail rows are cleared before refilling. Deleting from the
        // last index down keeps the remaining indexes valid while rows are removed.
        DynamicObject entryRowEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(currentRowIndex);
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("subentryentity");
        for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("subentryentity", i);
        }

        BigDecimal totalEvalAmt = BigDecimal.ZERO;
        // Sub reporting units by id, used to look up each detail row's unit name.
        Map<Long, DynamicObject> subMemberLevelMap = getSubMemberObjectMap();
        // 不同汇报单位，根据汇报单位排序, 类型逻辑树
        List<WaitApprovedAmountAmtInfoResultDTO> sortedResult = resultList.stream().sorted(Comparator.comparing(this::getScore))
                .collect(Collectors.toList());

        Map<String, Boolean> visibleMap = new HashMap<>(8);
        // 创建行
        totalEvalAmt = addSubEntry(currentRowIndex, totalEvalAmt, subMemberLevelMap, sortedResult, visibleMap);
        // 更新汇总行金额、加载标识
        getModel().setValue("entry_evaluateamt", totalEvalAmt, currentRowIndex);
        getModel().setValue("entry_needload", Boolean.FALSE, currentRowIndex);
        getView().updateView("entry_evaluateamt", currentRowIndex);

        // 系统主键
        Long systemId = ((DynamicObject) getModel().getValue("bodysys")).getLong("id");

        // 维度集合
        DynamicObjectCollection dimDyColl = QueryServiceHelper.query("fpm_dimension",
                String.join(
                        ",", "id", "name", "basedata"),
                new QFilter[]{new QFilter("bodysystem", "=", systemId)});

        // 根据分录的维度类型，动态显示子分录维度字段
        setSubEntryDimTypeFieldVisible(visibleMap, dimDyColl, EmptyUtil.isEmpty(resultList) ? loadCustomDimSeqMap(systemId) : resultList.get(0).getCustomDimSeqMap());

        // 填充自定义维度名称
        setCustomDimFieldName(EvaluateAmtProp.EVAL_ENTRY_DIM_TYPE_FIELD_MAP, dimDyColl, EmptyUtil.isEmpty(resultList) ? loadCustomDimSeqMap(systemId)  :  resultList.get(0).getCustomDimSeqMap());
    }

    /**
     * 是否到查询结果打开
     *
     * @return
     */
    public boolean isFromSearch() {
        // The page counts as opened from search only when the custom parameter "from" equals
        // "linkSearch". In that case the header comes from the stored record and detail forms open
        // read-only.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String) formShowParameter.getCustomParam("from");
        return Objects.equals(from, "linkSearch");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only user edits of a detail row's evaluated amount roll upward. Writes made through
        // setValWithoutPropChgEvt do not reach this handler.
        switch (name) {
            case "eval_evaluateamt":
                upperSum(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // All messages are shown in one error notification, joined with ";".
        this.getView().showErrorNotification(errMessageList.stream().collect(Collectors.joining(";")));
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        this.getView().showSuccessNotification(successMessage);
    }

    private void loadData() {
        // When opened from search, the header is filled later from the loaded record in
        // initialize(record) instead.
        if (!isFromSearch()) {
            setHead();
        }
        EvaluateAmtParam evaluateAmtParam = getEvaluateAmtParam();
        // Loads the summary data for the sum record, summary reporting unit, body system, report
        // type and report data ids taken from the form parameters.
        getOrCreate().load(EvalLoadParamDTO.builder()
                .sumRecordId(evaluateAmtParam.getSumRecordId())
                .sumOrgId(evaluateAmtParam.getSumReportOrgId())
                .systemId(evaluateAmtParam.getSystemId())
                .reportTypeId(evaluateAmtParam.getReportTypeId())
                .reportDataIdList(evaluateAmtParam.getReportDataIdList())
                .build());

        // 默认选中
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // The first summary row is selected and clicked, so its detail rows load without user
        // action. With no rows nothing is selected.
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }
    }

    /**
     * 查询结果打开是，初始化单据头数据
     *
     * @param amountRecord
     */
    private void initHead(ApprovedAmountRecord amountRecord) {
        // Fills the header from the stored record. The amount unit is always set to ONE here
        // rather than taken from the record, and the evaluation cell and report fields set by
        // setHead are not filled.
        getModel().setValue("bodysys", amountRecord.getSystemId());
        getModel().setValue("sumtype", amountRecord.getSummaryt());
        getModel().setValue("sumreportorg", amountRecord.getMember());
        getModel().setValue("reporttype", amountRecord.getOrgReportType());
        getModel().setValue("reportperiod", amountRecord.getOrgReportPeriod());
        getModel().setValue("ratetable", amountRecord.getExRateTable());
        getModel().setValue("ratedate", amountRecord.getExRateDate());
        getModel().setValue("amtunit", AmountUnitEnum.ONE.getValue());
        getModel().setValue("sumrecordid", amountRecord.getSumPlanRecordId());
        getModel().setValue("billno", amountRecord.getNumber());
    }


    /**
     * 根据子分录的维度类型，动态显示子分录维度字段
     *
     * @param visibleMap      可见
     * @param dimDyColl       维度集合
     * @param customDimSeqMap 自定义维度序号集合
     */
    private void setSubEntryDimTypeFieldVisible(Map<String, Boolean> visibleMap, DynamicObjectCollection dimDyColl, Map<Long, Integer> customDimSeqMap) {
        // Keys of the body system's dimensions. Custom dimensions become "<custom
        // number>_<sequence>", and every other dimension uses its basedata value.
        Set<String> dimTypeNumberSet = dimDyColl.stream().map(dy -> {
            if (Objects.equals(DimensionType.CUSTOM.getNumber(), dy.getString("basedata"))) {
                Long dimId = dy.getLong("id");
                return DimensionType.CUSTOM.getNumber() + "_" + customDimSeqMap.get(dimId);
            }
            return dy.getString("basedata");
        }).collect(Collectors.toSet());
        // A field already marked TRUE in visibleMap is left untouched. Every other field is shown
        // only when the system has that dimension and it is company, settlement type or a custom
        // dimension, whose key starts with the custom number; any remaining field is hidden.
        EvaluateAmtProp.EVAL_ENTRY_DIM_TYPE_FIELD_MAP.forEach((number, field) -> {
            if (Objects.equals(Boolean.TRUE, visibleMap.get(field))) {
                return;
            }
            boolean fieldMustVisible = dimTypeNumberSet.contains(number)
                    && (Objects.equals(number, DimensionType.COMPANY.getNumber())
                    || Objects.equals(number, DimensionType.SETTLEMENT_TYPE.getNumber())
                    || number.indexOf(DimensionType.CUSTOM.getNumber()) == 0);
            if (fieldMustVisible) {
                visibleMap.put(field, Boolean.TRUE);
                this.getView().setVisible(Boolean.TRUE, field);
            } else {
                this.getView().setVisible(Boolean.FALSE, field);
            }
        });
    }


    /**
     * Fills sub-entry rows depth-first, so each result is followed at once by its children and the
     * rows read as a tree. The returned total is the incoming total plus the converted evaluated
     * amounts of level-one results. Child calls start from zero and their return value is dropped,
     * so deeper levels never add to it.
     */
    private BigDecimal addSubEntry(int currentIndex, BigDecimal totalEvalAmt, Map<Long, DynamicObject> subMemberLevelMap, List<WaitApprovedAmountAmtInfoResultDTO> sortedResult, Map<String, Boolean> visibleMap) {
        if (EmptyUtil.isEmpty(sortedResult)) {
            return totalEvalAmt;
        }
        // Detail amounts are shown in the header unit, the same unit the summary row uses.
        AmountUnitEnum evaluateDefaultAmtUnitEnum = AmountUnitEnum.get((String) getModel().getValue("amtunit"));

        for (WaitApprovedAmountAmtInfoResultDTO result : sortedResult) {
            // 创建分录行
            int index = getModel().createNewEntryRow("subentryentity");

            // 填充维度
            ReportData reportData = result.getReportData();
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // With no predicate, every dimension that has a field and a value is written to the
            // detail row.
            setEntryMemberField(
                    visibleMap,
                    null,
                    dimList,
                    dimValList,
                    EvaluateAmtProp.EVAL_ENTRY_DIM_TYPE_FIELD_MAP,
                    result.getCustomDimSeqMap(),
                    pair -> getModel().setValue((String) pair.getLeft(), pair.getRight(), index, currentIndex));

            // 汇报单位
            Long orgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
            DynamicObject subOrg = subMemberLevelMap.get(orgMemberId);
            // The name is indented by level. For "Org A", level 1 gives "  Org A" and level 2
            // gives "    Org A".
            getModel().setValue("eval_reportorgname", getTreeTabName(result.getLevel(), subOrg.getString("name")), index, currentIndex);

            // 填报方式
            getModel().setValue("eval_fillway", result.getFillWay(), index, currentIndex);
            // 是否公式成员
            getModel().setValue("eval_formulamem", result.isSubFormula(), index, currentIndex);

            getModel().setValue("eval_childtemplateid", result.getChildTemplateId(), index, currentIndex);

            // 上报金额
            AmountUnitEnum dataAmtUnitEnum = AmountUnit.convert(reportData.getAmountUnit());
            BigDecimal reportPlanAmt = AmountUtil.convert(dataAmtUnitEnum, evaluateDefaultAmtUnitEnum, reportData.getReportPlanAmt());
            getModel().setValue("eval_reportamt", reportPlanAmt, index, currentIndex);

            // 根级汇总金额累加
            if (result.getLevel() == 1) {
                totalEvalAmt = totalEvalAmt.add(getTargetCurrencyAmt(result.getEvaluateAmt(), reportData, currentIndex));
            }

            // 预估金额
            BigDecimal evaluateAmt = AmountUtil.convert(dataAmtUnitEnum, evaluateDefaultAmtUnitEnum, result.getEvaluateAmt());
            // Written without a property-change event, so loading does not run upperSum.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "eval_evaluateamt", evaluateAmt, index, currentIndex);

            //　原预估金额
            BigDecimal originalApprovalAmt = AmountUtil.convert(dataAmtUnitEnum, evaluateDefaultAmtUnitEnum, result.getOriginalEvaluateAmt());
            getModel().setValue("eval_originalapprovalamt", originalApprovalAmt, index, currentIndex);

            // 预估金额单位
            getModel().setValue("eval_amtunit", evaluateDefaultAmtUnitEnum.getValue(), index, currentIndex);

            // 预估金额调整原因
            getModel().setValue("eval_evaladjustreason", result.getEvalAdjustReason(), index, currentIndex);

            // 上报数据Id
            getModel().setValue("eval_reportdataid", reportData.getId(), index, currentIndex);

            // 上报主表Id
            getModel().setValue("eval_planreportid", reportData.getReportId(), index, currentIndex);

            // 上报表单编码
            getModel().setValue("eval_planreportnumber", result.getReport().getNumber(), index, currentIndex);

            // 填报用户
            getModel().setValue("eval_filluser", EmptyUtil.isEmpty(result.getFillUser()) ? RequestContext.get().getCurrUserId() : result.getFillUser(), index, currentIndex);

            // 父级科目Id
            getModel().setValue("eval_parentsubjectid", result.getParentSubjectId(), index, currentIndex);

            // 递归添加下级行
            addSubEntry(currentIndex, BigDecimal.ZERO, subMemberLevelMap, result.getChildren(), visibleMap);
        }
        return totalEvalAmt;
    }

    /**
     * 获取源金额对目标币种的金额
     * @param evalAmt           源金额
     * @param reportData        上报数据
     * @param entryIndex        分录索引
     * @return
     */
    private BigDecimal getTargetCurrencyAmt(BigDecimal evalAmt, ReportData reportData, int entryIndex) {
        // A missing amount counts as zero and needs no rate lookup.
        if (EmptyUtil.isEmpty(evalAmt)) {
            return BigDecimal.ZERO;
        }
        // 目标币种
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject = entryEntity.get(entryIndex);
        DynamicObject targetCurrencyDy = dynamicObject.getDynamicObject("entry_currency");
        // Rates are looked up by each currency's sourceid, both for the target currency and for
        // the source currency below.
        Long targetCurrencyId = targetCurrencyDy.getLong("sourceid");
        // 源币种
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_summarycurrencymap");
        // Takes the value at the position of the CURRENCY dimension in the data's dimension list.
        // If the data has no currency dimension, the value stays 0L.
        Object value = 0L;
        List<TemplateDim> dimList = reportData.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType() == DimensionType.CURRENCY) {
                value = reportData.getDimValList().get(i);
                break;
            }
        }
        Object finalVal = value;
        // The data's currency must be among the summary row's currencies. Otherwise Optional.get
        // throws NoSuchElementException.
        DynamicObject sourceCurrencyDy = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(dy -> Objects.equals(finalVal, dy.getPkValue()))
                .findFirst()
                .get();
        Long sourceCurrencyId = sourceCurrencyDy.getLong("sourceid");

        // 汇率表
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");
        Long rateTableId = (Long) rateTable.getPkValue();
        // 汇率日期
        Date rateDate = dataEntity.getDate("ratedate");
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, sourceCurrencyId, targetCurrencyId, rateDate);
        // Identical source and target currencies always use a rate of 1, whatever the rate table
        // returns.
        if (Objects.equals(sourceCurrencyId , targetCurrencyId)) {
            exchangeRate = BigDecimal.ONE;
        }
        // A missing rate aborts the load with a KDBizException whose localized message names the
        // rate table and both currencies.
        if (exchangeRate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表“%1$s”没有维护源币种“%2$s”到目标币种“%3$s”的汇率信息，请确认后再操作。",
                    "EvaluateAmtPlugin_1", "tmc-fpm-formplugin"),
                    rateTable.getString("name"), sourceCurrencyDy.getString("name"), targetCurrencyDy.getString("name")));
        }
        String sourceAmtUnit = reportData.getAmountUnit().getNumber();
        // The amount is converted from the data's own unit and scaled by the rate into the header
        // unit.
        return getRateChangedEvalAmount(evalAmt, exchangeRate, sourceAmtUnit);
    }

    /**
     * Long numbers of all sub reporting units are sorted as strings, and the score is the index of
     * this result's unit in that order. A parent's long number is a prefix of its children's, so
     * it sorts before them. For example "01", "01.02" and "01.01" sort to "01", "01.01", "01.02",
     * so "01.02" scores 2. A unit not in the list scores -1 and sorts first.
     */
    private int getScore(WaitApprovedAmountAmtInfoResultDTO result) {
        // 汇报单位成员排名
        DynamicObjectCollection subOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        Map<Object, String> orgMemberLongNumberMap = subOrg.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(dy -> dy.getPkValue(), dy -> dy.getString("longnumber")));

        List<String> longNumberSortList = orgMemberLongNumberMap.values().stream().sorted().collect(Collectors.toList());

        ReportData reportData = result.getReportData();
        Object orgId = reportData.getDimValByDimType(DimensionType.ORG, null);
        return longNumberSortList.indexOf(orgMemberLongNumberMap.get(orgId));
    }

    private Map<Long, DynamicObject> getSubMemberObjectMap() {
        DynamicObjectCollection subReportOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        // Sub reporting units keyed by primary key. A duplicate unit throws, as in getScore.
        return subReportOrg.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
    }

    private String getTreeTabName(int level, String name) {
        StringBuilder sb = new StringBuilder();
        // Level 0 returns the name unchanged. Each level adds TREE_TAB.
        for (int i = 1; i <= level; i++) {
            sb.append(TREE_TAB);
        }
        sb.append(name);
        return sb.toString();
    }

    /**
     * 填充成员字段和名称
     *
     * @param visibleMap
     * @param predicate
     * @param dimList
     * @param dimValList
     * @param fieldMap
     * @param customDimSeqMap
     * @param consumer
     */
    private void  setEntryMemberField(Map<String, Boolean> visibleMap, Predicate<String> predicate, List<TemplateDim> dimList, List<Object> dimValList, Map<String, String> fieldMap, Map<Long, Integer> customDimSeqMap, Consumer<Pair> consumer) {
        // dimList and dimValList are parallel: the value at position i belongs to the dimension at
        // i.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object val = dimValList.get(i);

            // Custom dimensions are keyed by type number and sequence, and others by type number
            // alone. A key with no field in fieldMap is skipped.
            String number = templateDim.getDimType().isCustomDim()
                    ? DimsionEnums.CUSTOM.getNumber() + "_" + customDimSeqMap.get(templateDim.getDimensionId())
                    : templateDim.getDimType().getNumber();
            String field = fieldMap.get(number);
            if (EmptyUtil.isEmpty(field)) {
                continue;
            }
            if (EmptyUtil.isEmpty(predicate)) {
                // A missing predicate accepts every key. Reassigning the parameter affects only
                // this call.
                predicate = str -> true;
            }
            // A field is registered as FALSE the first time it is met, so callers can tell
            // seen-but-empty fields from unknown ones.
            visibleMap.putIfAbsent(field, Boolean.FALSE);
            // Only non-empty values that pass the predicate are written through the consumer. The
            // first write to a field flips it to TRUE, and for a custom dimension also sets the
            // field caption to the dimension's name.
            if (EmptyUtil.isNoEmpty(val) && predicate.test(number)) {
                consumer.accept(Pair.of(field, val));
                // 动态显示，名称
                Boolean visible = visibleMap.get(field);
                if (visible != null && !visible) {
                    visibleMap.put(field, Boolean.TRUE);
                    if (templateDim.getDimType().isCustomDim()) {
                        BasedataEdit basedataEdit = getControl(field);
                        basedataEdit.setCaption(new LocaleString( templateDim.getDimensionName()));
                    }
                }
            }
        }
    }

    /**
     * Fills the header from the form parameters. Only this path sets the evaluation cell and
     * report fields.
     */
    private void setHead() {
        EvaluateAmtParam evaluateAmtParam = getEvaluateAmtParam();
        getModel().setValue("billno", evaluateAmtParam.getNumber());
        getModel().setValue("bodysys", evaluateAmtParam.getSystemId());
        getModel().setValue("sumtype", evaluateAmtParam.getSumType());
        getModel().setValue("sumreportorg", evaluateAmtParam.getSumReportOrgId());
        getModel().setValue("reporttype", evaluateAmtParam.getReportTypeId());
        getModel().setValue("reportperiod", evaluateAmtParam.getReportPeriodId());
        getModel().setValue("ratetable", evaluateAmtParam.getRateTableId());
        getModel().setValue("ratedate", evaluateAmtParam.getRateDate());
        getModel().setValue("amtunit", evaluateAmtParam.getAmtUnit());
        getModel().setValue("evaluatecell", evaluateAmtParam.getEvaluateCell());
        getModel().setValue("sumrecordid", evaluateAmtParam.getSumRecordId());
        getModel().setValue("evaluatereport", evaluateAmtParam.getEvaluateReport());
        getModel().setValue("evaluatereportid", evaluateAmtParam.getEvaluateReportId());
    }

    private void upperSum(PropertyChangedArgs e) {
        // Only the first change is used, and the handler does nothing when there is no change set.
        ChangeData[] changeSet = e.getChangeSet();
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        // 新金额
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        // 老金额
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();

        // The edited detail row is the current sub-entry row under the current summary row.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject dynamicObject = dynamicObjectCollection.get(currentRowIndex);
        int subEntryCurrentRowIndex = getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
        // 编辑行
        DynamicObject evalEntry = objectCollection.get(subEntryCurrentRowIndex);
        // 预估金额及上层科目预估金额联动
        updateParentSubjectEvalAmtIfNeed(evalEntry, objectCollection, currentRowIndex, subEntryCurrentRowIndex, newValue, oldValue);


        // 目标币种
        DynamicObject targetCurrency = dynamicObject.getDynamicObject("entry_currency");
        Long targetCurrencyId = targetCurrency.getLong("sourceid");
        // 汇率表
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");
        Long rateTableId = (Long) rateTable.getPkValue();
        // 汇率日期
        Date rateDate = dataEntity.getDate("ratedate");
        // 汇率map
        Map<Long, BigDecimal> exchangeRateMap = new HashMap<>();

        BigDecimal entryEvalAmt = BigDecimal.ZERO;
        // Rebuilds the summary amount from the level-one rows of the top subject, as at load. Each row
        // is converted from its own unit and currency into the header unit and the summary row's currency.
        for (DynamicObject subEntryRow : objectCollection) {
            String subEntryRowOrgName = subEntryRow.getString("eval_reportorgname");
            // Only rows with exactly one leading TREE_TAB (level one) and no parent subject count.
            // For example, "  Org A" counts, while "    Org B" (level two), a row with a parent
            // subject, and a row with no name do not.
            if (subEntryRowOrgName == null || !subEntryRowOrgName.startsWith(TREE_TAB) || subEntryRowOrgName.startsWith(TREE_TAB + TREE_TAB)
                    || EmptyUtil.isNoEmpty(subEntryRow.getLong("eval_parentsubjectid"))) {
                continue;
            }
            String subEntryRowEvalAmtUnit = subEntryRow.getString("eval_amtunit");
            BigDecimal subEntryRowEvalAmt = subEntryRow.getBigDecimal("eval_evaluateamt");
            DynamicObject subEntryRowCurrency = subEntryRow.getDynamicObject("eval_currency");
            Long subEntryRowSourceCurrencyId = subEntryRowCurrency.getLong("sourceid");

            if (exchangeRateMap.containsKey(subEntryRowSourceCurrencyId)) {
                entryEvalAmt = entryEvalAmt.add( getRateChangedEvalAmount(subEntryRowEvalAmt, exchangeRateMap.get(subEntryRowSourceCurrencyId) , subEntryRowEvalAmtUnit));
                continue;
            } else {
                // A row already in the summary currency uses a rate of 1 and needs no lookup.
                if (Objects.equals(subEntryRowSourceCurrencyId , targetCurrencyId)) {
                    exchangeRateMap.put(subEntryRowSourceCurrencyId, BigDecimal.ONE);
                    entryEvalAmt = entryEvalAmt.add( getRateChangedEvalAmount(subEntryRowEvalAmt, exchangeRateMap.get(subEntryRowSourceCurrencyId) , subEntryRowEvalAmtUnit));
                    continue;
                }
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, subEntryRowSourceCurrencyId, targetCurrencyId, rateDate);
                // With no rate, the user sees a tip, the edited amount is restored without an
                // event, and the parent propagation is undone by calling it again with the values
                // swapped. For an edit from 100 to 120, parents first gain 20 and then lose 20.
                // The summary amount is left unchanged.
                if (exchangeRate == null) {
                    this.getView()
                            .showTipNotification(String.format(ResManager.loadKDString("汇率表“%1$s”没有维护源币种“%2$s”到目标币种“%3$s”的汇率信息，请确认后再操作。",
                                            "EvaluateAmtPlugin_1", "tmc-fpm-formplugin"),
                                    rateTable.getString("name"), subEntryRowCurrency.getString("name"), targetCurrency.getString("name")));
                    // 还原行金额
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "eval_evaluateamt", oldValue, subEntryCurrentRowIndex, currentRowIndex);
                    updateParentSubjectEvalAmtIfNeed(evalEntry, objectCollection, currentRowIndex, subEntryCurrentRowIndex, oldValue, newValue);
                    return;
                }
                exchangeRateMap.put(subEntryRowSourceCurrencyId, exchangeRate);
                entryEvalAmt = entryEvalAmt.add( getRateChangedEvalAmount(subEntryRowEvalAmt, exchangeRateMap.get(subEntryRowSourceCurrencyId) , subEntryRowEvalAmtUnit));
            }
        }
        // 更新字段汇值
        getModel().setValue("entry_evaluateamt", entryEvalAmt , currentRowIndex);
    }

    /**
     * 修改末级科目后，上层科目预估金额联动变动
     * @param evalEntry
     * @param objectCollection
     * @param currentRowIndex
     * @param subEntryCurrentRowIndex
     * @param newValue
     * @param oldValue
     */
    private void updateParentSubjectEvalAmtIfNeed(DynamicObject evalEntry, DynamicObjectCollection objectCollection, int currentRowIndex, int subEntryCurrentRowIndex, BigDecimal newValue, BigDecimal oldValue) {
        // Walks upward from the row above the edited one. Each row whose subject equals the parent
        // subject id gets newValue minus oldValue added, and the search then continues for that
        // row's own parent until a row with no parent is reached. For example, editing a leaf from
        // 100 to 130 lifts its parent from 500 to 530 and the grandparent from 800 to 830. A row
        // with no parent subject changes nothing.
        Long parentSubjectId = evalEntry.getLong("eval_parentsubjectid");
        // 无上级科目，无需联动更新上层科目预估金额
        if (EmptyUtil.isEmpty(parentSubjectId)) {
            return;
        }

        for(int i = subEntryCurrentRowIndex - 1; i >= 0; i --) {
            DynamicObject dynamicObject = objectCollection.get(i);
            Long subjectId = (Long) dynamicObject.getDynamicObject("eval_subject").getPkValue();
            if (Objects.equals(subjectId, parentSubjectId)) {
                BigDecimal evalAmt = dynamicObject.getBigDecimal("eval_evaluateamt");
                // 上层科目金额联动更新
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "eval_evaluateamt", evalAmt.add(newValue).subtract(oldValue), i, currentRowIndex);
                parentSubjectId = dynamicObject.getLong("eval_parentsubjectid");
                if (EmptyUtil.isEmpty(parentSubjectId)) {
                    break;
                }
            }
        }
    }

    /**
     * 汇率改变后，根据源的预估金额、汇率表、和当前单据主表的金额单位，计算目标行的预估金额
     * @param sourceAmt
     * @param exchangeRate
     * @param sourceAmtUnit
     * @return
     */
    private BigDecimal getRateChangedEvalAmount(BigDecimal sourceAmt, BigDecimal exchangeRate, String sourceAmtUnit) {
        // Converts the source amount into ONE, applies the rate, then converts into the header
        // unit. For example, an amount of 3 with rate 2 gives 6 in ONE, which is also the result
        // when the header unit is ONE.
        DynamicObject dataEntity = getModel().getDataEntity();
        String targetAmtUnit = dataEntity.getString("amtunit");
        BigDecimal realSourceAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmtUnit), AmountUnitEnum.ONE, sourceAmt);
        BigDecimal rateChangedAmt = realSourceAmt.multiply(exchangeRate);
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmtUnit), rateChangedAmt);
    }

    private IEvaluateAmtController getOrCreate() {
        // The controller is built once per plugin instance and bound to this view.
        if (EmptyUtil.isEmpty(evaluateAmtController)) {
            evaluateAmtController = new EvaluateAmtControllerImpl(this);
        }
        return evaluateAmtController;
    }

    private Set<Long> getAllSubReportOrgIds() {
        DynamicObjectCollection subReportOrg = (DynamicObjectCollection) getModel().getValue("subreportorg");
        // Primary keys of the header's sub reporting units, passed with every detail load.
        return subReportOrg.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
    }

    /**
     * Mirrors the header, summary rows and detail rows into a record. Each summary row is keyed by
     * entry_sumapprovalid, the id that initialize(record) later matches through
     * getApprovalReportDataId to restore saved amounts.
     */
    private ApprovedAmountRecord getApprovedAmountRecord() {
        DynamicObject dataEntity = getModel().getDataEntity(true);

        ApprovedAmountRecord record = new ApprovedAmountRecord();

        record.setSystemId((Long) dataEntity.getDynamicObject("bodysys").getPkValue());
        record.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amtunit")));
        record.setMember((Long) dataEntity.getDynamicObject("sumreportorg").getPkValue());
        record.setExRateTable((Long) dataEntity.getDynamicObject("ratetable").getPkValue());
        record.setExRateDate(dataEntity.getDate("ratedate"));
        record.setNumber(dataEntity.getString("billno"));
        record.setOrgReportPeriod((Long) dataEntity.getDynamicObject("reportperiod").getPkValue());
        record.setOrgReportType((Long) dataEntity.getDynamicObject("reporttype").getPkValue());
        // The stored sum type number is mapped back to its SumPlanSumType constant.
        record.setSummaryt(ITypeEnum.getByNumber(dataEntity.getString("sumtype"), SumPlanSumType.class));
        record.setSumPlanRecordId(dataEntity.getLong("sumrecordid"));

        DynamicObjectCollection sumEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        List<ApprovedAmountAmtInfo> amountAmtInfoList = new ArrayList<>(sumEntryEntity.size());
        for (DynamicObject dy : sumEntryEntity) {
            ApprovedAmountAmtInfo amountAmtInfo = new ApprovedAmountAmtInfo();
            amountAmtInfo.setReportDataIdStr(dy.getString("entry_sumreportdataids"));
            amountAmtInfo.setReportDataId(dy.getLong("entry_sumapprovalid"));
            amountAmtInfo.setApprovedAmt(dy.getBigDecimal("entry_evaluateamt"));

            DynamicObjectCollection evalEntryEntity = dy.getDynamicObjectCollection("subentryentity");
            List<ApprovedAmountAmtDetailInfo> detailInfoList = new ArrayList<>(evalEntryEntity.size());
            for (DynamicObject detail : evalEntryEntity) {
                ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
                detailInfo.setEvalAdjustReason(detail.getString("eval_evaladjustreason"));
                // Every detail row must have a fill user, as addSubEntry always sets one.
                detailInfo.setFillUser((Long) detail.getDynamicObject("eval_filluser").getPkValue());
                detailInfo.setApprovedAmt(detail.getBigDecimal("eval_evaluateamt"));
                detailInfo.setOriginalApprovedAmt(detail.getBigDecimal("eval_originalapprovalamt"));
                detailInfo.setReportDataId(detail.getLong("eval_reportdataid"));
                detailInfo.setPlanReportNumber(detail.getString("eval_planreportnumber"));
                detailInfo.setReportId(detail.getLong("eval_planreportid"));
                // Rows saved from this page are flagged as approved and not as detail evaluation.
                detailInfo.setEvalDetail(false);
                detailInfo.setApproved(true);
                AmountUnit amountUnit = AmountUnit.getByNumber(detail.getString("eval_amtunit"));
                detailInfo.setAmountUnit(amountUnit);
                detailInfoList.add(detailInfo);
            }
            amountAmtInfo.setAmtDetailInfoList(detailInfoList);
            amountAmtInfoList.add(amountAmtInfo);
        }
        record.setAmountAmtInfoList(amountAmtInfoList);
        return record;
    }

    /**
     * Builds the detail form's input from one detail row. Reporting unit, subject and currency
     * must be set, while company, settlement type and the three optional dimensions fall back to
     * 0L when empty.
     */
    private EvaluateAmtDetailParam.DetailInfo getDetailInfo(DynamicObject dynamicObject) {
        EvaluateAmtDetailParam.DetailInfo detailInfo = new EvaluateAmtDetailParam.DetailInfo();
        detailInfo.setMainReportDataId(dynamicObject.getLong("eval_reportdataid"));
        detailInfo.setOrgMemberId((Long) dynamicObject.getDynamicObject("eval_reportorg").getPkValue());
        detailInfo.setSubjectId((Long) dynamicObject.getDynamicObject("eval_subject").getPkValue());
        detailInfo.setCurrencyId((Long) dynamicObject.getDynamicObject("eval_currency").getPkValue());

        DynamicObject company = dynamicObject.getDynamicObject("eval_company");
        detailInfo.setCompanyId(EmptyUtil.isEmpty(company) ? Long.valueOf(0L) : (Long) company.getPkValue());

        DynamicObject settleType = dynamicObject.getDynamicObject("eval_settletype");
        detailInfo.setSettleTypeId(EmptyUtil.isEmpty(settleType) ? Long.valueOf(0L) : (Long) settleType.getPkValue());

        DynamicObject otherDim1Member1 = dynamicObject.getDynamicObject("eval_otheroptionaldim");
        detailInfo.setExtMem1Id(EmptyUtil.isEmpty(otherDim1Member1) ? Long.valueOf(0L) : (Long) otherDim1Member1.getPkValue());

        DynamicObject otherDim1Member2 = dynamicObject.getDynamicObject("eval_otheroptionaldim2");
        detailInfo.setExtMem2Id(EmptyUtil.isEmpty(otherDim1Member2) ? Long.valueOf(0L) : (Long) otherDim1Member2.getPkValue());

        DynamicObject otherDim1Member3 = dynamicObject.getDynamicObject("eval_otheroptionaldim3");
        detailInfo.setExtMem3Id(EmptyUtil.isEmpty(otherDim1Member3) ? Long.valueOf(0L) : (Long) otherDim1Member3.getPkValue());

        detailInfo.setChildTemplateId(dynamicObject.getLong("eval_childtemplateid"));

        detailInfo.setReportAmt(dynamicObject.getBigDecimal("eval_reportamt"));

        detailInfo.setEvalAmt(dynamicObject.getBigDecimal("eval_evaluateamt"));
        detailInfo.setOriginalEvalAmt(dynamicObject.getBigDecimal("eval_originalapprovalamt"));

        detailInfo.setPlanReportId(dynamicObject.getLong("eval_planreportid"));
        detailInfo.setPlanReportNumber(dynamicObject.getString("eval_planreportnumber"));
        return detailInfo;
    }

    private void batchEvalDetail() {
        // Works on the current summary row. With an empty summary entry nothing happens.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
        // Only rows whose fill way is detail input are sent to the detail form.
        List<DynamicObject> detailInput = dynamicObjectCollection.stream()
                .filter(dy -> Objects.equals(dy.getString("eval_fillway"), ReportInputType.DETAIL_INPUT.getNumber()))
                .collect(Collectors.toList());
        // With no detail-input rows the user is told to complete them, and no form opens.
        if (EmptyUtil.isEmpty(detailInput)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请完善明细填报项。",
                            "EvaluateAmtPlugin_2", "tmc-fpm-formplugin"));
            return;
        }

        openDetailForm(dynamicObject, detailInput);
    }

    /**
     * Opens the modal detail form. It is read-only when the page came from search and editable
     * otherwise.
     */
    private void openDetailForm(DynamicObject sumEntry, List<DynamicObject> evalDyList) {
        DynamicObject dataEntity = getModel().getDataEntity();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_detailamtevaluate");
        formShowParameter.setStatus(isFromSearch() ? OperationStatus.VIEW : OperationStatus.EDIT);

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);

        // Carries the summary row's ids, period, currency, rate table, rate date, header unit and
        // evaluated amount, plus one DetailInfo per selected row.
        EvaluateAmtDetailParam detailParam = new EvaluateAmtDetailParam();
        detailParam.setSumRecordId((Long) getModel().getValue("sumrecordid"));
        detailParam.setSumReportDataIdStr(sumEntry.getString("entry_sumreportdataids"));
        detailParam.setSumReportDataStoreId(sumEntry.getLong("entry_sumapprovalid"));
        detailParam.setSystemId((Long) ((DynamicObject) getModel().getValue("bodysys")).getPkValue());
        detailParam.setPeriodId((Long) sumEntry.getDynamicObject("entry_period").getPkValue());
        detailParam.setCurrencyId((Long) sumEntry.getDynamicObject("entry_currency").getPkValue());
        detailParam.setRateTableId((Long) ((DynamicObject) getModel().getValue("ratetable")).getPkValue());
        detailParam.setRateDate(dataEntity.getDate("ratedate"));
        detailParam.setSumAmtUnit(dataEntity.getString("amtunit"));
        detailParam.setEvalAmt(sumEntry.getBigDecimal("entry_evaluateamt"));

        detailParam.setDetailInfoList(evalDyList.stream().map(this::getDetailInfo).collect(Collectors.toList()));

        // The parameter travels as JSON under the class's full name.
        formShowParameter.setCustomParam(EvaluateAmtDetailParam.class.getName(), SerializationUtils.toJsonString(detailParam));

        // Closing the detail form calls back with batchevaldetail, which closedCallBack turns into
        // reloadSubEntry.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchevaldetail"));

        this.getView().showForm(formShowParameter);
    }

    private EvaluateAmtParam getEvaluateAmtParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtParam.class.getName());
        // Reads the page parameters from the JSON custom parameter stored under the class's full
        // name.
        return SerializationUtils.fromJsonString(jsonStr, EvaluateAmtParam.class);
    }

    private void reloadSubEntry() {
        int currentRowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        // The flag is set back to TRUE before the simulated click, so the row-click listener loads
        // the detail rows again instead of skipping the row.
        getModel().setValue("entry_needload", true, currentRowIndex);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.entryRowClick(currentRowIndex);
    }

    /**
     * 填充自定义维度名称
     *
     * @param dimTypeFieldMap
     * @param dimDyColl
     * @param customDimSeqMap
     */
    private void setCustomDimFieldName(Map<String, String> dimTypeFieldMap, DynamicObjectCollection dimDyColl,  Map<Long, Integer> customDimSeqMap) {

        // Without custom dimensions, no caption is changed.
        if(customDimSeqMap.isEmpty()){
            return;
        }
        // fpm维度
        Map<Long, String> dimNameMap = dimDyColl.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("id"),
                        dy -> dy.getString("name"),
                        (a, b) -> a));
        // Each custom dimension's field, found by "<custom number>_<sequence>", gets the
        // dimension's name as its caption.
        customDimSeqMap.forEach((dimId, seq) -> {
            String number = DimsionEnums.CUSTOM.getNumber() + "_" + seq;
            String field = dimTypeFieldMap.get(number);
            String name = dimNameMap.get(dimId);
            BasedataEdit basedataEdit = getControl(field);
            basedataEdit.setCaption(new LocaleString(name));
        });

    }

    /**
     * 获取自定义维度序列集合
     * @param systemId
     * @return
     */
    private Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        // Looks up the custom-dimension sequence service from the service factory and reads the
        // body system's dimension-id-to-sequence map.
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        return iCustomDimSeqService.loadCustomDimSeqMap(systemId);
    }
}
