/*
 * Runs a card form for evaluating approved amounts across a summary plan. initData reads a
 * serialized parameter into header fields and main entry rows. afterBindData then selects every
 * main row and fires a row click, and the listener asks the controller for detail data.
 * initializeSubEntry turns those results into detail rows. Editing a detail evaluated amount runs
 * upperSum, which applies the change as a delta to the matching main row and to the header total,
 * and marks the page as needing a save. Saving turns the header, main rows and detail rows into
 * one record for the controller, and the page-cache flags tie an automatic save before a detail
 * reload to its silent success handling.
 */
package kd.tmc.fpm.formplugin.sumplan;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvaluateAmtDetailParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.controller.impl.EvaluateAmtControllerImpl;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.property.EvaluateAmtDetailProp;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * Serves as the view for IEvaluateAmtController: user actions are pushed to the controller, and
 * results come back through the IEvaluateView callbacks implemented here, such as
 * initializeSubEntry, showErrMessage and showSuccessMessage.
 */
public class EvaluateAmtDetailPlugin extends AbstractFormPlugin implements IEvaluateView {

    /**
     * Null until getOrCreate first builds it; read it through getOrCreate so a controller bound to
     * this view always exists.
     */
    private IEvaluateAmtController evaluateAmtController;

    /**
     * Page-cache flag set just before the automatic save that a row click triggers;
     * showSuccessMessage consumes it once and skips the notification for that save.
     */
    private final static String ALERT_SUCCESS_MSG = "ALERT_SUCCESS_MSG";
    /**
     * Page-cache flag set by upperSum after a detail amount edit; a main row click that finds it
     * saves first, and showSuccessMessage clears it.
     */
    private final static String NEED_SAVE = "NEED_SAVE";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("main_entryentity");
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                EntryGrid source = (EntryGrid) evt.getSource();
                // Selected indexes point into the main entry collection; each selected row
                // contributes its report data id and child template id as one query parameter.
                int[] selectRows = source.getSelectRows();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
                List<EvalDetailParamDTO> paramDTOList = new ArrayList<>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
                    EvalDetailParamDTO paramDTO = new EvalDetailParamDTO();
                    paramDTO.setReportDataId(dynamicObject.getLong("main_reportdataid"));
                    paramDTO.setChildTemplateId(dynamicObject.getLong("childtemplateid"));
                    paramDTOList.add(paramDTO);
                }
                // Header ids of the summary plan record and its approval data store scope the
                // detail query.
                Long sumRecordId = (Long) getModel().getValue("sumreportid");
                Long sumReportDataId = (Long) getModel().getValue("sumapprovalid");
                // Pending detail edits are saved before reloading, because loading the details
                // wipes the detail entry; ALERT_SUCCESS_MSG is put first so this implicit save
                // ends without a success notification.
                String needSave = getPageCache().get(NEED_SAVE);
                if(EmptyUtil.isNoEmpty(needSave)){
                    getPageCache().put(ALERT_SUCCESS_MSG,ALERT_SUCCESS_MSG);
                    getView().invokeOperation("save");
                }
                // Loads detail data for every selected main row through the controller;
                // initializeSubEntry is the view callback that rebuilds the detail entry from such
                // results.
                getOrCreate().loadWaitApprovedAmountDetailInfo(sumRecordId, sumReportDataId, paramDTOList);
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // false marks a first load, so header fields are filled from the show parameter as well as
        // the main rows.
        initData(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the grid already holds rows to select; the simulated click on row
        // 0 loads the details for all of them.
        selectData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // A failed operation stops here, while a null result is treated like success and still
        // proceeds to the switch.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (EmptyUtil.isNoEmpty(operationResult) && !operationResult.isSuccess()) {
            return;
        }

        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":
                // The whole card state, rebuilt as an ApprovedAmountRecord from the current model,
                // is handed to the controller's save.
                getOrCreate().save(getApprovedAmountRecord());

                break;
            case "refresh":
                // Refresh keeps the edited main amounts, because updateInfo copies them into the
                // parameter list before the main rows are rebuilt; the rows are then reselected
                // and the details reloaded.
                initData(true);
                selectData();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            // Only the detail evaluated amount rolls up; initializeSubEntry writes this field
            // without a change event, so loading rows never runs upperSum.
            case "detail_evalamt":
                upperSum(e);
                break;
            default:
                break;
        }

    }

    @Override
    public void initialize(ApprovedAmountRecordMore record) {
    }

    /**
     * 根据所选主表行所对应的子审批流报表数据ids与卡片字段维度模板构造明细表行信息            <br/>
     * 由于目前是卡片，所以只会根据主表行数据加载一次明细行；之后若有变化，加载取参数而不是调用接口
     *
     * @param waitApprovedAmountAmtInfoResultDTOList 根据所选主表行所对应的子审批流报表数据ids查询到的子报表值数据与补充信息
     */
    @Override
    public void initializeSubEntry(List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOList) {

        // Old detail rows are cleared first, so a null or empty result leaves the detail entry
        // empty.
        getModel().deleteEntryData("detail_entryentity");

        if (EmptyUtil.isEmpty(waitApprovedAmountAmtInfoResultDTOList)) {
            return;
        }

        // Field name to visibility, shared by all rows: a field ends up TRUE only if at least one
        // row fills it.
        Map<String, Boolean> visibleMap = new HashMap<>(8);
        // The new row indexes follow the result list order, and index walks both together.
        int[] rows = this.getModel().batchCreateNewEntryRow("detail_entryentity", waitApprovedAmountAmtInfoResultDTOList.size());
        int index = 0;

        // Maps dimension keys to detail field names for the header system; its values are the full
        // set of dimension fields whose visibility setVisible decides below.
        Map<String, String> evaluateDetailMappingWithoutEntry = DimensionMappingHelper.getEvaluateDetailMappingWithoutEntry((Long) getModel().getValue("systemid"));

        for (WaitApprovedAmountAmtInfoResultDTO resultDTO : waitApprovedAmountAmtInfoResultDTOList) {

            ReportData reportData = resultDTO.getReportData();
            getModel().setValue("detail_dataid", reportData.getId(), rows[index]);
            // Amounts are converted from the report data's own unit into the header amtunit, which
            // initData has already set by this point.
            getModel().setValue("detail_reportamt", getDefaultAmtUnitAmount(reportData.getReportPlanAmt(), reportData.getAmountUnit()), rows[index]);
            // 后续详情输入界面录入后，只变更当次加载的明细表数据，不在新传输参数里变更
            BigDecimal evaluateAmt = getDefaultAmtUnitAmount(resultDTO.getEvaluateAmt(), reportData.getAmountUnit());
            // Written without a property-changed event, so filling rows does not run upperSum and
            // shift the main and header totals.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "detail_evalamt", evaluateAmt, rows[index]);
            getModel().setValue("detail_evaladjustreason", resultDTO.getEvalAdjustReason(), rows[index]);
            getModel().setValue("detail_planreportnumber", resultDTO.getReport().getNumber(), rows[index]);
            getModel().setValue("detail_planreportid", resultDTO.getReport().getId(), rows[index]);
            // Detail rows take the header unit because every amount on them was converted into it
            // above.
            getModel().setValue("detail_amtunit", getModel().getValue("amtunit"), rows[index]);
            getModel().setValue("detail_originalevalamt", getDefaultAmtUnitAmount(resultDTO.getOriginalEvaluateAmt(), reportData.getAmountUnit()), rows[index]);
            // A row with no recorded fill user is attributed to the current user, so every detail
            // row has one when getApprovedAmountRecord reads it.
            getModel().setValue("detail_filluser", EmptyUtil.isEmpty(resultDTO.getFillUser()) ? Long.valueOf(RequestContext.get().getCurrUserId()) : resultDTO.getFillUser(), rows[index]);

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            setEntryMemberField(rows[index], visibleMap, dimList, dimValList, evaluateDetailMappingWithoutEntry, resultDTO.getCustomDimSeqMap());

            index++;
        }

        // Hides each mapped dimension field that no row filled.
        setVisible(visibleMap, evaluateDetailMappingWithoutEntry.values());
        getView().updateView("detail_entryentity");

    }

    @Override
    public boolean isFromSearch() {
        return false;
    }

    @Override
    public void showErrMessage(List<String> errMessageList) {
        // All messages are shown together, joined by semicolons; an empty list produces an empty
        // message.
        getView().showMessage(errMessageList.stream().collect(Collectors.joining(";")));
    }

    @Override
    public void showSuccessMessage(String successMessage) {
        // Any success clears the pending-save flag; when it comes from the automatic save before a
        // detail reload, the one-shot ALERT_SUCCESS_MSG is removed and no notification appears.
        getPageCache().remove(NEED_SAVE);
        if(EmptyUtil.isNoEmpty(getPageCache().get(ALERT_SUCCESS_MSG))){
            getPageCache().remove(ALERT_SUCCESS_MSG);
            return;
        }
        getView().showSuccessNotification(successMessage);
    }

    /**
     * 获取或创建控制器
     *
     * @return IEvaluateAmtController
     */
    private IEvaluateAmtController getOrCreate() {
        if (EmptyUtil.isEmpty(evaluateAmtController)) {
            // The controller is bound to this view instance, which it uses for its callbacks.
            evaluateAmtController = new EvaluateAmtControllerImpl(this);
        }

        return evaluateAmtController;
    }

    /**
     * 根据模板维度与维度取值构造分录维度成员的值
     *
     * @param index       分录行
     * @param visibleMap  字段可见map
     * @param dimList     模板维度清单
     * @param dimValList  模板维度取值清单
     * @param fieldMap    维度名与字段元数据的map
     * @param customDimSeqMap 自定义维度id与其序号的map
     */
    private void setEntryMemberField(int index, Map<String, Boolean> visibleMap, List<TemplateDim> dimList, List<Object> dimValList, Map<String, String> fieldMap, Map<Long, Integer> customDimSeqMap) {
        // dimList and dimValList are parallel, so the value at position i belongs to the dimension
        // at i.
        for (int i = 0; i < dimList.size(); i++) {

            TemplateDim templateDim = dimList.get(i);
            // Dates become yyyy-MM-dd strings; null and other values pass through unchanged.
            Object val = format(dimValList.get(i));

            // The lookup key is the dimension type number. Detail dimensions use their detail type
            // number instead, and custom ones append _ plus their sequence, so a custom dimension
            // with sequence 2 gives number + "_2".
            String number = templateDim.getDimType().getNumber();

            // 明细维度动态判定
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                number = templateDim.getDetailDimType().getNumber();
            }

            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                number = number + "_" + customDimSeqMap.get(templateDim.getDimensionId());
            }
            String field = fieldMap.get(number);

            // Retries with the upper-case key (English locale) when the key as built is not in the
            // map.
            if (EmptyUtil.isEmpty(field)) {
                field = fieldMap.get(number.toUpperCase(Locale.ENGLISH));
            }
            // A dimension with no mapped field is skipped entirely and leaves visibility
            // untouched.
            if(EmptyUtil.isEmpty(field)){
                continue;
            }
            // Registers the field as hidden unless some row later fills it.
            visibleMap.putIfAbsent(field, Boolean.FALSE);

            // 增加可见隐藏控制字段
            if (EmptyUtil.isEmpty(val) || !templateDim.isVisible() || templateDim.isViDim()) {
                continue;
            }

            // 明细维度-往来单位名称需要赋值往来单位类型
            if (templateDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                // The counterparty type is taken from the same row's dimension list, so the type
                // field is filled alongside the counterparty name.
                TemplateDim tDim =  dimList.stream().filter(td -> td.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst().get();

                int idx = dimList.indexOf(tDim);
                Object obj = dimValList.get(idx);
                getModel().setValue("detail_opusertype", obj ,index);
            }

            // Extension detail fields are text fields, so basedata ids are resolved to the
            // record's name and amounts are formatted with grouping and two decimals, e.g. 1234.5
            // becomes 1,234.50 in a locale using comma grouping; the caption follows the dimension
            // name.
            if (field.startsWith("detail_detailext")) {

                if (templateDim.getDetailDataType() == DetailDataType.BASEDATA) {

                    String baseDataType = templateDim.getBaseDataType();
                    BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                    String nameProperty = basedataEntityType.getNameProperty();
                    // Loads only the name property of the basedata record whose id is val, then
                    // shows that name instead of the id.
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(val, baseDataType, nameProperty);
                    val = dynamicObject.getString(nameProperty);
                } else if (templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
                    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
                    val = decimalFormat.format(new BigDecimal(val == null ? "0" : val.toString()));
                }
                ((TextEdit) getControl(field)).setCaption(new LocaleString(templateDim.getDimensionName()));
            }
            // Custom dimension fields are basedata edits, and their caption also follows the
            // template dimension's name.
            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                ((BasedataEdit) getControl(field)).setCaption(new LocaleString(templateDim.getDimensionName()));
            }
            // Once any row sets a value, the field flips to visible for the later setVisible pass.
            getModel().setValue(field, val, index);
            Boolean visible = visibleMap.get(field);
            if (visible != null && !visible) {
                visibleMap.put(field, Boolean.TRUE);
            }
        }
    }

    /**
     * 日期类型格式化
     *
     * @param obj 格式化对象
     * @return 格式化对象
     */
    private Object format(Object obj) {
        if (Objects.isNull(obj)) {
            return null;
        }

        // 添加日期类格式化
        if (Date.class.isInstance(obj)) {
            Date date = (Date) obj;
            return DateUtils.formatString(date, "yyyy-MM-dd");
        }
        return obj;
    }

    /**
     * 构造审批报表记录审批金额记录信息与其一对多审批金额明细记录信息
     *
     * @return ApprovedAmountRecord
     */
    private ApprovedAmountRecord getApprovedAmountRecord() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setSumPlanRecordId(dataEntity.getLong("sumreportid"));
        AmountUnit amountUnit = AmountUnit.getByNumber(dataEntity.getString("amtunit"));
        record.setAmountUnit(amountUnit);
        DynamicObjectCollection detailEntryEntity = dataEntity.getDynamicObjectCollection("detail_entryentity");
        DynamicObjectCollection mainEntryEntity = dataEntity.getDynamicObjectCollection("main_entryentity");
        // A single info stands for the summary report data, and its approved amount is the header
        // total that upperSum keeps in step.
        List<ApprovedAmountAmtInfo> amountAmtInfoList = new ArrayList<>(1);
        // 汇总报表
        ApprovedAmountAmtInfo amountAmtInfo = new ApprovedAmountAmtInfo();
        amountAmtInfo.setReportDataId(dataEntity.getLong("sumapprovalid"));
        amountAmtInfo.setReportDataIdStr(dataEntity.getString("sumreportdataids"));
        amountAmtInfo.setApprovedAmt(dataEntity.getBigDecimal("evalamt"));

        List<ApprovedAmountAmtDetailInfo> detailInfoList = new ArrayList<>(detailEntryEntity.size());

        // 主表
        for (DynamicObject mainEntry : mainEntryEntity) {
            ApprovedAmountAmtDetailInfo mainInfo = new ApprovedAmountAmtDetailInfo();
            mainInfo.setApprovedAmt(mainEntry.getBigDecimal("main_evalamt"));
            mainInfo.setOriginalApprovedAmt(mainEntry.getBigDecimal("main_originalapprovalamt"));
            mainInfo.setReportDataId(mainEntry.getLong("main_reportdataid"));
            mainInfo.setReportId(mainEntry.getLong("main_planreportid"));
            mainInfo.setPlanReportNumber(mainEntry.getString("main_planreportnumber"));
            mainInfo.setFillUser(RequestContext.get().getCurrUserId());
            mainInfo.setEvalDetail(false);
            AmountUnit mainInfoAmtUnit = AmountUnit.getByNumber(mainEntry.getString("main_amtunit"));
            mainInfo.setAmountUnit(mainInfoAmtUnit);
            detailInfoList.add(mainInfo);
        }

        // 明细
        for (DynamicObject detail : detailEntryEntity) {
            ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();

            detailInfo.setEvalAdjustReason(detail.getString("detail_evaladjustreason"));
            detailInfo.setFillUser((Long) detail.getDynamicObject("detail_filluser").getPkValue());
            detailInfo.setApprovedAmt(detail.getBigDecimal("detail_evalamt"));
            detailInfo.setOriginalApprovedAmt(detail.getBigDecimal("detail_originalevalamt"));
            detailInfo.setReportDataId(detail.getLong("detail_dataid"));
            detailInfo.setPlanReportNumber(detail.getString("detail_planreportnumber"));
            detailInfo.setReportId(detail.getLong("detail_planreportid"));
            detailInfo.setEvalDetail(true);
            detailInfo.setApproved(true);
            AmountUnit detailInfoAmtUnit = AmountUnit.getByNumber(detail.getString("detail_amtunit"));
            detailInfo.setAmountUnit(detailInfoAmtUnit);
            detailInfoList.add(detailInfo);
        }
        amountAmtInfo.setAmtDetailInfoList(detailInfoList);
        amountAmtInfoList.add(amountAmtInfo);
        record.setAmountAmtInfoList(amountAmtInfoList);

        return record;
    }

    /**
     * 审批明细的汇总成主表，主表汇总成审批录入表
     *
     * @param e 属性变更事件参数
     */
    private void upperSum(PropertyChangedArgs e) {

        // Only the first change is used; an empty change set or a null first entry leaves all
        // totals as they are.
        ChangeData[] changeSet = e.getChangeSet();
        if (EmptyUtil.isEmpty(changeSet)) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if (EmptyUtil.isEmpty(changeData)) {
            return;
        }
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();

        // The detail entry's current row is taken to be the row that was edited.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("detail_entryentity");
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("detail_entryentity");
        DynamicObject evalEntry = dynamicObjectCollection.get(currentRowIndex);

        // 向上汇总本质上是增量更新，先以明细行找到对应主表行
        int findIndex = findMainEntryRowForDetail(currentRowIndex, evalEntry);
        // -1 means no main row matches; the new detail value stays, but nothing rolls up.
        if (findIndex == -1) {
            getView().showErrorNotification(ResManager.loadKDString("当前编辑的明细填报项找不到维度组合对应的主表数据。", "EvaluateAmtDetailPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection mainEntryEntity = getModel().getEntryEntity("main_entryentity");
        DynamicObject findOutDy = mainEntryEntity.get(findIndex);
        BigDecimal currentMainEvalAmt = findOutDy.getBigDecimal("main_evalamt");

        // 明细新增的数值需要使用需要关联主表汇率表，所以需要统一币种再作处理
        DynamicObject sourceCurrency = evalEntry.getDynamicObject("detail_currency");
        // Currencies are compared and looked up by their sourceid rather than the row's own id.
        Long sourceCurrencyId = sourceCurrency.getLong("sourceid");

        // 数值金额单位同步获取
        String evalAmtUnit = evalEntry.getString("detail_amtunit");

        DynamicObject targetCurrency = (DynamicObject) getModel().getValue("currency");
        Long targetCurrencyId = targetCurrency.getLong("sourceid");

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rateTable = dataEntity.getDynamicObject("ratetable");

        Long rateTableId = (Long) rateTable.getPkValue();
        Date rateDate = dataEntity.getDate("ratedate");

        // When source and target currency match, the rate is forced to 1 whatever the lookup
        // returned.
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, sourceCurrencyId, targetCurrencyId, rateDate);
        if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            exchangeRate = BigDecimal.ONE;
        }

        // With no rate, the user is warned and the old value is put back without a change event,
        // so this method is not re-entered and the totals stay consistent with the detail rows.
        if (exchangeRate == null) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("汇率表“%1$s”没有维护源币种“%2$s”到目标币种“%3$s”的汇率信息，请确认后再操作。",
                            "EvaluateAmtDetailPlugin_2", "tmc-fpm-formplugin", new Object[0]),
                    rateTable.getString("name"), sourceCurrency.getString("name"), targetCurrency.getString("name")
            ));

            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "detail_evalamt", oldValue, currentRowIndex);
            return;
        }

        // The main row moves by the raw delta with no rate applied, e.g. main 500, old 100 and new
        // 150 give 550.
        getModel().setValue("main_evalamt", currentMainEvalAmt.subtract(oldValue).add(newValue), findIndex);
        // A null header total counts as zero. The total then moves by the converted delta: with
        // both units ONE, rate 7, old 100 and new 150, it rises by 350.
        BigDecimal evalAmt = (BigDecimal) getModel().getValue("evalamt");
        evalAmt = evalAmt == null ? BigDecimal.ZERO : evalAmt;
        // 明细清单的填报金额和审批金额已按主表汇率表转换为审批录入单据层金额单位的审批金额
        getModel().setValue("evalamt", evalAmt.subtract(getRateChangedEvalAmount(oldValue, exchangeRate, evalAmtUnit))
                .add(getRateChangedEvalAmount(newValue, exchangeRate, evalAmtUnit)));
        // Marks unsaved changes, so the next main row click saves before reloading details.
        getPageCache().put(NEED_SAVE,NEED_SAVE);
    }

    /**
     * 找到对应明细维度值应该对应的主表中的维度取值
     *
     * @param detailIndex 明细分录序号
     * @param evalEntry   明细分录行
     * @return int
     */
    private int findMainEntryRowForDetail(int detailIndex, DynamicObject evalEntry) {
        // evalEntry is optional; when it is empty, the detail row at detailIndex is read instead.
        DynamicObjectCollection mainEntryEntity = getModel().getEntryEntity("main_entryentity");
        if (EmptyUtil.isEmpty(evalEntry)) {
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("detail_entryentity");
            evalEntry = dynamicObjectCollection.get(detailIndex);
        }
        // The first main row that matches wins, and later matches are never checked.
        int findIndex = -1;
        for (int i = 0; i < mainEntryEntity.size(); i++) {
            DynamicObject dy = mainEntryEntity.get(i);
            boolean findOut = true;
            // Each entry pairs a main dimension field with the detail field for the same
            // dimension, and the two are compared by primary key.
            for (Map.Entry<String, String> mainDimField : EvaluateAmtDetailProp.MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP.entrySet()) {
                String mainField = mainDimField.getKey();
                String detailField = mainDimField.getValue();

                DynamicObject mainDy = dy.getDynamicObject(mainField);
                DynamicObject detailDy = evalEntry.getDynamicObject(detailField);
                // An empty main dimension acts as a wildcard; a main row with every dimension
                // empty matches any detail row. The period pairs only where both rows hold one.
                if (EmptyUtil.isEmpty(mainDy) || EmptyUtil.isEmpty(detailDy) && "main_period".equals(mainField)) {
                    continue;
                }
                // A main dimension that holds a value requires the detail row to hold one too,
                // except the period case let through above.
                if (EmptyUtil.isNoEmpty(mainDy) && EmptyUtil.isEmpty(detailDy)) {
                    findOut = false;
                    break;
                }
                if (!Objects.equals(mainDy.getPkValue(), detailDy.getPkValue())) {
                    findOut = false;
                    break;
                }

            }
            if (findOut) {
                findIndex = i;
                break;
            }
        }
        return findIndex;
    }

    /**
     * 根据visibleMap字段元数据的可见性依次设置它们不可见
     *
     * @param visibleMap  字段可见map
     * @param fields      字段元数据
     */
    private void setVisible(Map<String, Boolean> visibleMap, Collection<String> fields) {
        // Fields are only ever hidden here, never shown; anything not marked TRUE, including
        // fields absent from the map, is hidden.
        for (String filed : fields) {
            if (Objects.equals(Boolean.TRUE, visibleMap.get(filed))) {
                continue;
            }
            getView().setVisible(Boolean.FALSE, filed);
        }
    }

    /**
     * 赋值并根据可见性map记录赋值后的可见性
     *
     * @param prop       键
     * @param value      值
     * @param index      分录序号
     * @param visibleMap 键可见性map
     */
    private void setEntryValue(String prop, Object value, int index, Map<String, Boolean> visibleMap) {
        // Once any row writes a non-empty value the field stays TRUE, because putIfAbsent never
        // overwrites an existing entry and later empty rows cannot reset it.
        getModel().setValue(prop, value, index);
        visibleMap.putIfAbsent(prop, Boolean.FALSE);
        if (EmptyUtil.isNoEmpty(value)) {
            visibleMap.put(prop, Boolean.TRUE);
        }
    }

    /**
     * 通过源金额和汇率获取换算到单据金额单位下的审批金额
     *
     * @param sourceAmt     源金额
     * @param exchangeRate  汇率
     * @param sourceAmtUnit 源金额单位
     * @return 目标金额
     */
    private BigDecimal getRateChangedEvalAmount(BigDecimal sourceAmt, BigDecimal exchangeRate, String sourceAmtUnit) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String targetAmtUnit = dataEntity.getString("amtunit");
        // Converts the amount into unit ONE, applies the rate, then converts into the header
        // amtunit; e.g. with both units ONE and rate 0.5, 200 becomes 100.
        BigDecimal realSourceAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmtUnit), AmountUnitEnum.ONE, sourceAmt);
        BigDecimal rateChangedAmt = realSourceAmt.multiply(exchangeRate);
        return AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmtUnit), rateChangedAmt);
    }

    /**
     * 初始化数据，isFresh为true时表示当前为刷新行为，用于更新已变更参数里原始审批金额、审批金额的值
     *
     * @param isFresh 是否为刷新行为
     */
    private void initData(boolean isFresh) {
        // 根据参数构建卡片基本信息/主表行
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The card fills itself only when it was opened with a serialized EvaluateAmtDetailParam
        // keyed by that class name; without one, nothing is initialised.
        String jsonStr = (String) formShowParameter.getCustomParam(EvaluateAmtDetailParam.class.getName());
        if (Objects.isNull(jsonStr)) {
            return;
        }
        EvaluateAmtDetailParam evaluateAmtDetailParam = SerializationUtils.fromJsonString(jsonStr, EvaluateAmtDetailParam.class);
        List<EvaluateAmtDetailParam.DetailInfo> detailInfoList = evaluateAmtDetailParam.getDetailInfoList();

        // A first load sets the header. A refresh keeps the header values, including an edited
        // evalamt, and instead copies the edited amounts from the current main rows into the
        // parameter list.
        if (!isFresh) {
            // 基本信息赋值
            getModel().setValue("sumreportid", evaluateAmtDetailParam.getSumRecordId());
            getModel().setValue("sumapprovalid", evaluateAmtDetailParam.getSumReportDataStoreId());
            getModel().setValue("sumreportdataids", evaluateAmtDetailParam.getSumReportDataIdStr());
            getModel().setValue("systemid", evaluateAmtDetailParam.getSystemId());
            getModel().setValue("currency", evaluateAmtDetailParam.getCurrencyId());
            getModel().setValue("ratetable", evaluateAmtDetailParam.getRateTableId());
            getModel().setValue("ratedate", evaluateAmtDetailParam.getRateDate());
            getModel().setValue("amtunit", evaluateAmtDetailParam.getSumAmtUnit());
            getModel().setValue("evalamt", evaluateAmtDetailParam.getEvalAmt());
        } else {
            updateInfo(detailInfoList);
        }

        // 主表行操作
        getModel().deleteEntryData("main_entryentity");

        if (EmptyUtil.isEmpty(detailInfoList)) {
            return;
        }

        int[] rows = this.getModel().batchCreateNewEntryRow("main_entryentity", detailInfoList.size());
        int index = 0;
        // Tracks which dimension columns any main row fills, so empty ones can be hidden
        // afterwards.
        Map<String, Boolean> visibleMap = new HashMap<>(16);
        for (EvaluateAmtDetailParam.DetailInfo detailInfo : detailInfoList) {
            getModel().setValue("main_reportdataid", detailInfo.getMainReportDataId(), rows[index]);
            setEntryValue("main_reportorg", detailInfo.getOrgMemberId(), rows[index], visibleMap);
            setEntryValue("main_subject", detailInfo.getSubjectId(), rows[index], visibleMap);
            setEntryValue("main_currency", detailInfo.getCurrencyId(), rows[index], visibleMap);
            // Every main row gets the parameter's single period.
            setEntryValue("main_period", evaluateAmtDetailParam.getPeriodId(), rows[index], visibleMap);
            setEntryValue("main_company", detailInfo.getCompanyId(), rows[index], visibleMap);
            setEntryValue("main_settletype", detailInfo.getSettleTypeId(), rows[index], visibleMap);
            setEntryValue("main_extmem1id", detailInfo.getExtMem1Id(), rows[index], visibleMap);
            setEntryValue("main_extmem2id", detailInfo.getExtMem2Id(), rows[index], visibleMap);
            setEntryValue("main_extmem3id", detailInfo.getExtMem3Id(), rows[index], visibleMap);
            // Main amounts are stored as given, and the row unit is the summary unit; unlike
            // detail amounts, they are not converted.
            getModel().setValue("main_reportamt", detailInfo.getReportAmt(), rows[index]);
            getModel().setValue("main_evalamt", detailInfo.getEvalAmt(), rows[index]);
            getModel().setValue("main_originalapprovalamt", detailInfo.getOriginalEvalAmt(), rows[index]);
            getModel().setValue("childtemplateid", detailInfo.getChildTemplateId(), rows[index]);
            getModel().setValue("main_planreportid", detailInfo.getPlanReportId(), rows[index]);
            getModel().setValue("main_planreportnumber", detailInfo.getPlanReportNumber(), rows[index]);
            getModel().setValue("main_amtunit", evaluateAmtDetailParam.getSumAmtUnit(), rows[index]);
            index++;
        }

        // Hides each main dimension column that no row filled.
        setVisible(visibleMap, EvaluateAmtDetailProp.MAIN_ENTRY_DIM_TYPE_FIELD_MAP.values());

        // Needs the visibility map just built, because only visible custom member columns get a
        // caption.
        setCustomDimFieldName4MainEntryEntity(visibleMap, rows);

    }

    private void updateInfo(List<EvaluateAmtDetailParam.DetailInfo> detailInfoList) {
        // Keyed by main report data id; Collectors.toMap throws IllegalStateException on a
        // duplicate id, and main rows with no matching id are left alone.
        Map<Long, EvaluateAmtDetailParam.DetailInfo> detailInfoMap = detailInfoList.stream().collect(Collectors.toMap(EvaluateAmtDetailParam.DetailInfo::getMainReportDataId, Function.identity()));

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
        for (DynamicObject entry : entryEntity) {
            Long mainReportDataId = entry.getLong("main_reportdataid");
            EvaluateAmtDetailParam.DetailInfo detailInfo = detailInfoMap.get(mainReportDataId);
            if (EmptyUtil.isNoEmpty(detailInfo)) {
                // Only the parameter objects in memory change, so the edited amounts survive this
                // rebuild of the main rows.
                detailInfo.setOriginalEvalAmt(entry.getBigDecimal("main_originalapprovalamt"));
                detailInfo.setEvalAmt(entry.getBigDecimal("main_evalamt"));
            }
        }
    }

    /**
     * 默认选中全部主表行，并触发首行点击加载明细
     */
    private void selectData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("main_entryentity");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        // Selects every main row with focus on row 0, then clicks row 0 so the listener reloads
        // details for the whole selection.
        int[] rows = new int[entryEntity.size()];
        for (int i = 0; i < entryEntity.size(); i++) {
            rows[i] = i;
        }
        EntryGrid entryGrid = this.getControl("main_entryentity");
        entryGrid.selectRows(rows, 0);
        entryGrid.entryRowClick(0);
    }

    /**
     * 主表清单中自定义维度的字段动态名称赋值
     *
     * @param visibleMap 字段可见map
     * @param rows       主表分录行
     */
    private void setCustomDimFieldName4MainEntryEntity(Map<String, Boolean> visibleMap, int[] rows) {
        // Only visible custom member columns are renamed; the first row holding a member supplies
        // the caption from its dimension name, and the loop stops there.
        List<String> customDimPropList = Arrays.asList("main_extmem1id", "main_extmem2id", "main_extmem3id");
        for (String field : customDimPropList) {
            if (Objects.equals(Boolean.TRUE, visibleMap.get(field))) {
                for (int idx : rows) {
                    DynamicObject customMemberDy = (DynamicObject) getModel().getValue(field, idx);
                    if (EmptyUtil.isNoEmpty(customMemberDy)) {
                        String dimensionName = customMemberDy.getString("dimension.name");
                        ((BasedataEdit) getControl(field)).setCaption(new LocaleString(dimensionName));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 兼容处理，单据按模板默认显示单据级金额单位
     *
     * @param sourceAmt     源金额
     * @param sourceAmtUnit 源金额单位
     * @return 模板默认显示金额单位下的目标金额
     */
    private BigDecimal getDefaultAmtUnitAmount(BigDecimal sourceAmt, AmountUnit sourceAmtUnit) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String targetAmtUnit = dataEntity.getString("amtunit");
        // Maps the domain AmountUnit to AmountUnitEnum, then converts straight into the header
        // amtunit, which must already be set, as initData does during beforeBindData.
        AmountUnitEnum sourceAmtUnitEnum = AmountUnit.convert(sourceAmtUnit);
        return AmountUtil.convert(sourceAmtUnitEnum, AmountUnitEnum.get(targetAmtUnit), sourceAmt);
    }

}
