/*
 * Backs the report-preparation edit form: it limits the business-system and report-type lookups,
 * fills defaults from the chosen business system, keeps the stop-time fields consistent and
 * previews fixed-frequency deadlines in txtdesc. Saving goes through a duplicate check:
 * beforeItemClick cancels the save when another enabled record has the same business system and
 * report type, confirmCallBack sets enable to "0" and runs save again, and afterDoOperation shows
 * the hidden controls and refreshes on success. Generating history reports takes two steps: after
 * the genhisreport operation succeeds, showReportPeriod opens a period picker, and closedCallBack
 * passes the picked rows to ReportPrepareHelper. Many handlers read each other's fields, so the
 * preview, the must-input flags and the stop-time checks are rerun whenever a field they depend on
 * changes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl.FixedFrequencyDateReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.report.ReportPrepareHelper;

import org.apache.commons.lang3.StringUtils;

public class ReportPreparationEdit extends AbstractBasePlugIn {

    // confirm 二次确认操作ID 是否继续保存
    public static final String CONFIRM_SAVE_CALLBACK = "confirm_save_callback";


    /**
     * Calls super first, then installs the F7 filters through initControlEvi.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
    }


    /**
     * 初始化F7控件
     */
    protected void initControlEvi(){
        //业务体系
        List<Long> sysIdList = ModelHelper.getAuthModelId();
        // sysIdList is read once, here, and captured by the lambda, so every bodysysmanage lookup
        // opened from this form is filtered by the list as it was at registration.
        BasedataEdit sysManageEdit = (BasedataEdit) this.getControl("bodysysmanage");
        sysManageEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = (new QFilter("id", "in", sysIdList));
            showParameter.getListFilterParameter().setFilter(filter);
        });


        //业务体系
        DynamicObject sysObj = (DynamicObject)this.getModel().getValue("bodysysmanage");
        // When no business system is bound yet, for instance on a new form, the method returns
        // before the orgreporttype filter is added, so that lookup gets no id filter for this form
        // instance.
        if(sysObj == null){
            return;
        }
        Object sysId = sysObj.getPkValue();
        //获取业务体系
        DynamicObject bodySysManage = FpmDataServiceHelper.getBodySystemByCache((Long)sysId);
        //填报机构类型&业务体系.申请权取值.填报机构类型
        DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
        // Collects the ids of the referenced report types whose enable is "1". Entries with no
        // report type, or with any other enable value, are skipped. The entry count is only the
        // initial capacity.
        List<Long> orgreporttypeIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dyObj : dynamicObjectCollection) {
            DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
            if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                Long rerporttypeId = dynamicObject.getLong("id");
                orgreporttypeIds.add(rerporttypeId);
            }
        }
        //填报机构类型
        BasedataEdit linkParentEdit = (BasedataEdit) this.getControl("orgreporttype");
        // Like the business-system filter, this captures the id list built above. Changing
        // bodysysmanage later does not rebuild it in this method.
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = (new QFilter("id", "in", orgreporttypeIds));
            showParameter.getListFilterParameter().setFilter(filter);
        });

    }

    /**
     * 3、绑定数据后，处理从上游带入的UI
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A copy opened in add mode (custom param iscopy equal to TRUE, where null counts as
        // false) starts with an empty entryentity and hides advconap and btn_genreport. A
        // successful save shows them again in afterDoOperation.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (OperationStatus.ADDNEW.equals(status) && Objects.equals(Boolean.TRUE, iscopy)){
            // 复制新增删除申报次数
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            entryEntity.clear();
            getView().setVisible(false, "advconap");
            getView().setVisible(false, "btn_genreport");
        }

        String customParam = (String) getView().getFormShowParameter().getCustomParam("link");
        // A link value of "1" locks both bodysysmanage and orgreporttype, so the values the form
        // was opened with cannot be changed.
        if ("1".equals(customParam)){
            getView().setEnable(false,"bodysysmanage", "orgreporttype");
        }

        //${启用子层级定义}勾选则相关字段必录
        boolean isOpen = (Boolean)this.getModel().getValue("isaccreportsubdefine");
        ComboEdit comb = (ComboEdit)this.getControl("reportsublevel");
        TimeEdit timeEdit = (TimeEdit)this.getControl("contrlevelstopreptime");
        if(isOpen){
            //如果是开启则标记为必录
            comb.setMustInput(true);
            timeEdit.setMustInput(true);
        }

        Integer value = (Integer)this.getModel().getValue("fixedfrequencyendtime");
        // A missing or negative end time is reset to 86399 through setValWithoutDataChanged rather
        // than setValue, before the preview below reads it.
        if(value == null || value < 0){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),("fixedfrequencyendtime"),86399);
        }

        // Rebuilds the preview quietly (no key, so no tips) and applies the fixed-frequency
        // must-input flags from the loaded value; setMustIfNeed treats null as false.
        showExample();
        setMustIfNeed((Boolean)this.getModel().getValue("fixedfrequency"));
    }

    /**
     * 2、创建新数据后，根据上游和默认值，初始化数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The business-system id arrives as a string custom param and is parsed with Long.valueOf,
        // so a non-numeric value throws NumberFormatException.
        String  sysId            = (String) this.getView().getFormShowParameter().getCustomParam("bodysysmanage");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // New records keep advconap and btn_genreport hidden until a successful save.
        if (OperationStatus.ADDNEW.equals(status)){
            getView().setVisible(false, "advconap");
            getView().setVisible(false, "btn_genreport");
        }

        //月度\周度\季度默认23:59:59
        this.getModel().setValue("defaultstopreptime",86399);
        //受控层级停报时间
        this.getModel().setValue("contrlevelstopreptime",54000);

        //固定填报结束时间默认为23:59:59
        this.getModel().setValue("fixedfrequencyendtime",86399);

        if (StringUtils.isNotEmpty(sysId)) {
            // After the id is set, the same defaults as in the bodysysmanage case of
            // propertyChanged are taken from the cached business system: the first enabled report
            // type and the rate table.
            this.getModel().setValue("bodysysmanage", Long.valueOf(sysId));
            //编辑汇报准备-业务体系字段增加赋值“业务体系”的“申请权取值.填报机构类型”
            DynamicObject bodySysManage = FpmDataServiceHelper.getBodySystemByCache(Long.valueOf(sysId));
            DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
            // Only the first entry whose report type is enabled is used, because the loop breaks
            // after it. If none is enabled, orgreporttype keeps its current value.
            for (DynamicObject dyObj : dynamicObjectCollection) {
                DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                    Long reportTypeId = dynamicObject.getLong("id");
                    this.getModel().setValue("orgreporttype", reportTypeId);
                    break;
                }
            }
            // The exchange-rate table defaults to the business system's ratetype only when one is
            // set.
            DynamicObject dynamicObject = bodySysManage.getDynamicObject("ratetype");
            if (dynamicObject != null){
                this.getModel().setValue("convexratetable", dynamicObject.getLong("id"));
            }
        }

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the save toolbar item is checked; other items pass through untouched.
        if(StringUtils.equals(itemKey, "bar_save")){
            DynamicObject bodySysManage = (DynamicObject) this.getModel().getValue("bodysysmanage");
            DynamicObject orgReportType = (DynamicObject)this.getModel().getValue("orgreporttype");
            // Without both keys there is nothing to compare against, so the save goes ahead with
            // no duplicate check.
            if (bodySysManage == null || orgReportType == null) {
                return;
            }

            QFilter qFilter1 = new QFilter("bodysysmanage", "=", bodySysManage.getPkValue());
            QFilter qFilter2 = new QFilter("orgreporttype", "=", orgReportType.getPkValue());
            QFilter qFilter3 = new QFilter("enable", "=", "1");
            // The current record's id is excluded so that re-saving an existing record does not
            // match itself. The cast requires the primary key to be a non-null Long.
            long pkValue = (long)this.getModel().getDataEntity().getPkValue();
            QFilter qFilter4 = new QFilter("id", "!=", pkValue);

            // 如果存在可用的数据记录，则需要提示
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_reportpreparation",
                    "id,bodysysmanage,orgreporttype.name,number",
                    new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4}
            );

            // Any other enabled record with the same business system and report type triggers the
            // confirm. The first match's report-type name and number fill %1$s and %2$s in the
            // prompt.
            if(query.size() > 0){
                DynamicObject dynamicObject = query.get(0);
                getView().showConfirm(String.format(ResManager.loadKDString("新增保存记录状态将更新为“禁用”，原因为本体系已存在可用状态下的%1$s所对应的编报准备记录%2$s，请确认是否继续保存？"
                        ,"ReportPreparationEdit_0"
                        ,"tmc-fpm-formplugin"),
                        dynamicObject.getString("orgreporttype.name"),dynamicObject.getString("number")),
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_SAVE_CALLBACK, this));
                // Cancelling the click stops this save. The save is issued again only from
                // confirmCallBack after the user accepts.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Switching on a String needs operateKey to be non-null. Keys not listed fall to the
        // default case and do nothing.
        switch (operateKey) {
            case "save" :
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // On success the hidden controls are shown and refresh is invoked to reload the
                // saved record.
                if (operationResult.isSuccess()){
                    getView().setVisible(true, "advconap");
                    getView().setVisible(true, "btn_genreport");
                    getView().invokeOperation("refresh");
                }
                break;
            case "genhisreport":
                OperationResult result = afterDoOperationEventArgs.getOperationResult();
                // The period picker opens only after genhisreport succeeds. The reports are
                // generated later, in closedCallBack, from the rows the user picks.
                if (result.isSuccess()){
                    showReportPeriod();
                }
                break;
            case "viewdetail":
                // 查询汇报计划的ID，列表查询跳转至汇报编报过程表
                String idStr = (String)this.getModel().getValue("planreportbillids_tag");
                String[] split = idStr.split(";");
                List<Long> reportPlanIds = Stream.of(split).map(stringId -> {
                    return  StringUtils.isEmpty(stringId) ? 0l : Long.parseLong(stringId);
                }).collect(Collectors.toList());
                // Opens the fpm_report_process list filtered to those ids, with custom params
                // viewtype "f7", pageType "view" and okBtnVisible false.
                ListShowParameter createShowListForm = ShowFormHelper.createShowListForm("fpm_report_process", false, 2);
                createShowListForm.getListFilterParameter().setFilter(new QFilter("id", "in", reportPlanIds));

                createShowListForm.setCustomParam("viewtype", "f7");
                createShowListForm.setCaption(ResManager.loadKDString("资金计划单据列表", "ReportPreparationEdit_2", "tmc-fpm-formplugin"));
                createShowListForm.setCustomParam("pageType", "view");
                createShowListForm.setCustomParam("okBtnVisible", Boolean.FALSE);
                getView().showForm(createShowListForm);
                break;
            default:
                break;
        }
    }

    /**
     * Both orgreporttype and bodysysmanage must be set, because their primary-key values are used
     * with no null check.
     */
    private void showReportPeriod() {
        // 获取报告类型只有单据状态已审核且可用的周期才可选择
        DynamicObject reportTypeDy = (DynamicObject)this.getModel().getValue("orgreporttype");
        DynamicObject bodySystemDy = (DynamicObject)this.getModel().getValue("bodysysmanage");
        Long reportTypeId = (Long)reportTypeDy.getPkValue();

        // The picker lists fpm_member rows restricted to period-type dimension members, with
        // multi-select on and a selection required.
        ListShowParameter listShowParameter = CoreShowFormHelper.createShowListForm("fpm_member", true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowFrequent(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setListFilterParameter(new ListFilterParameter(ListHelper.asList(new QFilter[]{
                new QFilter("dimtype", "=", DimensionType.PERIOD.getNumber())}), null));

        Long systemId = (Long)bodySystemDy.getPkValue();
        String reportTypePeriodType = reportTypeDy.getString("orgreportcycle");
        // The filters below are appended to the list already held by the ListFilterParameter, so
        // they combine with the dimtype filter: enabled, audited, the same business system and the
        // same report type.
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", BillStatus.AUDITED.getNumber()));
        qFilters.add(new QFilter("bodysystem", "=", systemId));
        qFilters.add(new QFilter("reporttype", "=", reportTypeId));
        // The allowed period types start with the report type's cycle. A WEEK cycle also admits
        // year-week periods, giving a list of the cycle plus the YEAR_WEEK number.
        List<String> list = ListHelper.asList(new String[]{reportTypePeriodType});
        if(Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(),reportTypePeriodType)){
            //年周
            list.add(PeriodType.YEAR_WEEK.getNumber());
        }
        qFilters.add(new QFilter("periodtype", "in", list));
        // Only periods that end on or before the date that
        // ReportPrepareHelper.getCurrentAndBeforeDate returns for this business system, report
        // type and cycle are offered.
        qFilters.add(new QFilter("enddate", "<=", ReportPrepareHelper.getCurrentAndBeforeDate(systemId, reportTypeId, reportTypePeriodType)));


        // The action id genhisreport routes the picker's result to closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "genhisreport"));
        getView().showForm(listShowParameter);
    }

    /**
     * 单据属性值改变时触发
     * @param e 具体属性，包括属性类型、属性名称、属性值等
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "isaccreportsubdefine" :
                //${启用子层级定义}勾选则相关字段必录
                ChangeData[] changeSet = e.getChangeSet();
                // Only the first entry of the change set is read. Its new value is unboxed by
                // !newValue, so it must not be null.
                ChangeData changeData = changeSet[0];
                Boolean newValue = (Boolean)changeData.getNewValue();
                ComboEdit comb = (ComboEdit)this.getControl("reportsublevel");
                TimeEdit timeEdit = (TimeEdit)this.getControl("contrlevelstopreptime");
                if(!newValue){
                    //如果是关闭则标记为非必录
                    comb.setMustInput(false);
                    timeEdit.setMustInput(false);
                    break;
                }
                //如果是开启则标记为必录
                comb.setMustInput(true);
                timeEdit.setMustInput(true);
                break;
            case "defaultstopreptime" :
                //默认停报时间应大于等于受控层级停报时间
                boolean isAccReportSubDefine = (boolean)this.getModel().getValue("isaccreportsubdefine");
                // With sub-level definition on, a default stop time earlier than the
                // controlled-level time is raised to match it: default 50000 with controlled 54000
                // becomes 54000, and a tip is shown. If setValue raises this event again, the two
                // values are then equal and nothing more changes.
                int histTime = (int)this.getModel().getValue("defaultstopreptime");
                int contrlTime = (int)this.getModel().getValue("contrlevelstopreptime");
                if(isAccReportSubDefine && histTime < contrlTime){
                    this.getModel().setValue("defaultstopreptime",contrlTime);
                    this.getView().showTipNotification(ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间。", "ReportPreparationEdit_3", "tmc-fpm-formplugin"));
                }
                break;
            case "contrlevelstopreptime" :
                Boolean fixedFrequency = (Boolean)this.getModel().getValue("fixedfrequency");
                // When fixed frequency is on, the controlled time is instead compared with
                // fixedfrequencyendtime, and checkStopTime only shows a tip; no value is reset.
                if (Objects.nonNull(fixedFrequency) && fixedFrequency) {
                    checkStopTime();
                    break;
                }
                //默认停报时间应大于等于受控层级停报时间
                boolean isAccreportsubdefine = (boolean)this.getModel().getValue("isaccreportsubdefine");
                int histTime1 = (int)this.getModel().getValue("defaultstopreptime");
                int contrlTime1 = (int)this.getModel().getValue("contrlevelstopreptime");
                // In this branch it is the controlled time that gets pulled down: controlled 60000
                // with default 50000 becomes 50000, and a tip is shown.
                if(isAccreportsubdefine && histTime1 < contrlTime1){
                    this.getModel().setValue("contrlevelstopreptime",histTime1);
                    this.getView().showTipNotification(ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间。", "ReportPreparationEdit_3", "tmc-fpm-formplugin"));
                }
                break;
            case "bodysysmanage":
                DynamicObject sysManage = (DynamicObject)this.getModel().getValue("bodysysmanage");
                // Clearing the business system resets orgreporttype to 0 here, and again, together
                // with the rate table, in the else branch below.
                Long sysId=null;
                if (sysManage != null){
                    sysId = sysManage.getLong("id");
                }else {
                    this.getModel().setValue("orgreporttype", 0);
                }
                // 汇率表默认取业务体系的汇率表
                if (sysId != null) {
                    DynamicObject bodySysManage = FpmDataServiceHelper.getBodySystemByCache(sysId);
                    DynamicObject rateType = bodySysManage.getDynamicObject("ratetype");
                    if (rateType != null) {
                        this.getModel().setValue("convexratetable", rateType.getLong("id"));
                    }
                    // 编报准备 业务体系 添加 申请取值 填报机构类型 取值
                    DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
                    // Uses the same first-enabled-report-type rule as afterCreateNewData. If no
                    // report type is enabled, orgreporttype keeps its previous value.
                    for (DynamicObject dyObj : dynamicObjectCollection) {
                        DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                        if (dynamicObject != null && "1".equals(dynamicObject.getString("enable"))) {
                            Long reportTypeId = dynamicObject.getLong("id");
                            this.getModel().setValue("orgreporttype", reportTypeId);
                            break;
                        }
                    }
                }else {
                    this.getModel().setValue("convexratetable", 0);
                    this.getModel().setValue("orgreporttype", 0);
                }
                // The preview depends on the business system and the report type, so it is
                // rebuilt.
                showExample();
                break;
            case "fixedfrequency":
                // Blank types are defaulted first, so the must-input flags and the preview that
                // follow see both types filled.
                setValueIfNeed();
                updateMustInput(e);
                showExample();
                break;
            case "fixedfrequencyendtype":
            case "fixedfrequencystarttype":
            case "fixedfrequencyenddate":
            case "fixedfrequencystartdate":
            case "fixedfrequencyendtime":
                // Passing the property name makes showExample show a tip only from the check that
                // the edited field belongs to.
                showExample(propName);
                if (Objects.equals(propName, "fixedfrequencyendtime")) {
                    // Only the end time is also compared with the controlled-level stop time.
                    checkStopTime();
                }
                break;
            default:
                break;
        }
    }

    private void setValueIfNeed() {
        // Acts only when fixedfrequency is true. Blank start and end types default to LAST_MONTH,
        // and types already chosen are kept.
        Boolean fixedFrequency = (Boolean)this.getModel().getValue("fixedfrequency");
        if (fixedFrequency == null || !fixedFrequency) {
            return;
        }
        String fixedFrequencyStartType = (String) this.getModel().getValue("fixedfrequencystarttype");
        if (EmptyUtil.isEmpty(fixedFrequencyStartType)) {
            this.getModel().setValue("fixedfrequencystarttype", FixedFrequencyType.LAST_MONTH.getNumber());
        }
        String fixedFrequencyEndType = (String) this.getModel().getValue("fixedfrequencyendtype");
        if (EmptyUtil.isEmpty(fixedFrequencyEndType)) {
            this.getModel().setValue("fixedfrequencyendtype", FixedFrequencyType.LAST_MONTH.getNumber());
        }
    }

    /**
     * 申报结束时间 不能小于 受控层级停报时间
     */
    private void checkStopTime() {
        // Compares only when sub-level definition is on, and both times must hold values for the
        // unboxing. It only warns: controlled 60000 against end 50000 shows the tip and leaves
        // both values as they are.
        Boolean subLevelDefine = (Boolean) this.getModel().getValue("isaccreportsubdefine");
        if(Objects.isNull(subLevelDefine) || !subLevelDefine) {
            return;
        }
        int endTime = (int) this.getModel().getValue("fixedfrequencyendtime");
        int subLevelStopTIme = (int) this.getModel().getValue("contrlevelstopreptime");
        if(subLevelStopTIme > endTime){
            this.getView().showTipNotification(ResManager.loadKDString("受控层级停报时间应小于等于固定填报结束时间，请修改。"
                    , "ReportPreparationEdit_5", "tmc-fpm-formplugin"));
        }
    }

    private boolean checkFixedFrequencyDate(boolean showMessage) {
        // 固定填报结束日期需大于等于固定填报开始日期。
        String fixedFrequencyStartType = (String) this.getModel().getValue("fixedfrequencystarttype");
        String fixedFrequencyStartDate = (String) this.getModel().getValue("fixedfrequencystartdate");
        String fixedFrequencyEndType = (String) this.getModel().getValue("fixedfrequencyendtype");
        String fixedFrequencyEndDate = (String) this.getModel().getValue("fixedfrequencyenddate");

        // Returns false only when the start and end types are equal, both days are filled, and the
        // start day is the larger number; for example, both LAST_MONTH with start "20" and end
        // "5". Different types are not compared, and the days are parsed with Integer.parseInt, so
        // they must be numeric strings.
        if (!Objects.equals(fixedFrequencyStartType, fixedFrequencyEndType)){
            return true;
        }

        if (EmptyUtil.isEmpty(fixedFrequencyStartDate) || EmptyUtil.isEmpty(fixedFrequencyEndDate)) {
            return true;
        }

        if (Integer.parseInt(fixedFrequencyStartDate) > Integer.parseInt(fixedFrequencyEndDate)) {
            if (showMessage) {
                this.getView().showTipNotification(ResManager.loadKDString("固定填报结束时间需大于等于固定填报开始日期，请修改。",
                        "ReportPreparationEdit_6", "tmc-fpm-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * 校验固定填报 : 期间填报开始月为当月，期间填报结束月不允许为上月。
     */
    private boolean checkFixedFrequency(boolean showMessage) {
        String fixedFrequencyStartType = (String) this.getModel().getValue("fixedfrequencystarttype");
        String fixedFrequencyEndType = (String) this.getModel().getValue("fixedfrequencyendtype");
        // Rejects only the pair start CURRENT_MONTH with end LAST_MONTH. The tip is shown only
        // when showMessage is true.
        if (Objects.equals(fixedFrequencyStartType, FixedFrequencyType.CURRENT_MONTH.getNumber())
                && Objects.equals(fixedFrequencyEndType, FixedFrequencyType.LAST_MONTH.getNumber())) {
            if (showMessage) {
                this.getView().showTipNotification(ResManager.loadKDString("期间填报开始月为当月，期间填报结束月不允许为上月，请修改。",
                        "ReportPreparationEdit_7", "tmc-fpm-formplugin"));
            }
            return false;
        }
        return true;
    }

    private void showExample() {
        // An empty key matches neither check's fields, so calls from afterBindData and the other
        // property cases rebuild the preview without showing tips.
        showExample("");
    }

    private void showExample(String key) {
        // Clearing first means any failed check or missing value leaves txtdesc empty instead of
        // showing an earlier preview.
        cleanTextDesc();
        // 校验固定填报 : 期间填报开始月为当月，期间填报结束月不允许为上月。
        if (!checkFixedFrequency(Objects.equals(key, "fixedfrequencystarttype") || Objects.equals(key, "fixedfrequencyendtype"))) {
            return;
        }
        if (!checkFixedFrequencyDate(Objects.equals(key, "fixedfrequencystartdate") || Objects.equals(key, "fixedfrequencyenddate"))) {
            // 固定填报结束日期需大于等于固定填报开始日期。
            return;
        }
        Boolean fixedFrequency = (Boolean)this.getModel().getValue("fixedfrequency");
        if(Objects.isNull(fixedFrequency) || !fixedFrequency) {
            return;
        }

        String fixedFrequencyStartType = (String) this.getModel().getValue("fixedfrequencystarttype");
        String fixedFrequencyStartDate = (String) this.getModel().getValue("fixedfrequencystartdate");
        String fixedFrequencyEndType = (String) this.getModel().getValue("fixedfrequencyendtype");
        String fixedFrequencyEndDate = (String) this.getModel().getValue("fixedfrequencyenddate");
        Integer fixedFrequencyEndTime = (Integer) this.getModel().getValue("fixedfrequencyendtime");
        DynamicObject reportTypeDy = (DynamicObject) this.getModel().getValue("orgreporttype");
        DynamicObject bodySysDy = (DynamicObject) this.getModel().getValue("bodysysmanage");
        // Any missing input ends the preview with txtdesc left empty.
        if (EmptyUtil.isEmpty(fixedFrequencyStartType) || EmptyUtil.isEmpty(fixedFrequencyStartDate)
        || EmptyUtil.isEmpty(fixedFrequencyEndType) || EmptyUtil.isEmpty(fixedFrequencyEndDate)
        || Objects.isNull(fixedFrequencyEndTime) || EmptyUtil.isEmpty(reportTypeDy)
        || EmptyUtil.isEmpty(bodySysDy)) {
            return;
        }
        // A type number that does not map to a FixedFrequencyType also ends the preview.
        FixedFrequencyType frequencyTypeStart =
                ITypeEnum.getByNumber(fixedFrequencyStartType, FixedFrequencyType.class);
        if (EmptyUtil.isEmpty(frequencyTypeStart)) {
            return;
        }
        FixedFrequencyType frequencyTypeEnd =
                ITypeEnum.getByNumber(fixedFrequencyEndType, FixedFrequencyType.class);
        if (EmptyUtil.isEmpty(frequencyTypeEnd)) {
            return;
        }
        String selectFields = String.join(",", "startdate", "id", "name");
        // Selects upcoming periods: the same business system and report type, periodtype equal to
        // the report type's cycle, enabled, and a startdate after the current date. Rows are
        // ordered by startdate and capped at 3.
        QFilter qFilter = new QFilter("bodysystem", "=", bodySysDy.getPkValue())
                .and(new QFilter("reporttype", "=", reportTypeDy.getPkValue()))
                .and(new QFilter("periodtype", "=", reportTypeDy.getString("orgreportcycle")))
                .and("enable", "=", "1")
                .and("startdate", ">", DateUtils.getCurrentDate());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_member", selectFields,
                    new QFilter[]{qFilter}, "startdate", 3);
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        // 期间填报开始时间和结束时间 日期
        int startDayOfDate = Integer.parseInt(fixedFrequencyStartDate);
        int endDayOfDate = Integer.parseInt(fixedFrequencyEndDate);
        FixedFrequencyDateReportGeneratePeriodStrategy.CalendarDate calendarDate =
                new FixedFrequencyDateReportGeneratePeriodStrategy.CalendarDate();
        String lineSeparator = System.getProperty("line.separator");
        // The end time is read as seconds of the day: 86399 gives 23:59:59. Values outside 0 to
        // 86399 make LocalTime.ofSecondOfDay throw.
        LocalTime localTime = LocalTime.ofSecondOfDay(fixedFrequencyEndTime);
        StringBuilder stringBuilder = new StringBuilder();
        // Builds one line per period, joined with the platform line separator: the period name
        // followed by the localized start-day and deadline text.
        for (DynamicObject period : dynamicObjects) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(lineSeparator);
            }
            // Both dates are derived from the period's startdate by CalendarDate. The start date
            // uses the start type and day, and the end date also applies the end time.
            Date startDate = calendarDate.getDate(period.getDate("startdate"), frequencyTypeStart, startDayOfDate);
            String startDateStr = DateUtils.formatString(startDate, "yyyy-MM-dd");
            Date endDate = calendarDate.getDate(period.getDate("startdate"), frequencyTypeEnd, endDayOfDate, localTime);
            String endDateStr = DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss");

            stringBuilder.append(period.getString("name"))
                    .append(String.format(ResManager.loadKDString("资金计划申报开始日为%1$s，申报截止时间为%2$s"
                    , "ReportPreparationEdit_9", "tmc-fpm-formplugin"), startDateStr, endDateStr));
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"txtdesc", stringBuilder.toString());
    }

    private void cleanTextDesc() {
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"txtdesc", "");
    }


    /**
     * 告诉用户你哪些地方没填写（添加必录字段）
     * @param e 具体属性，包括属性类型、属性名称、属性值等
     */
    private void updateMustInput(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Reads the first change's new value. Null is passed through, because setMustIfNeed treats
        // it as false.
        ChangeData changeData = changeSet[0];
        Boolean newValue = (Boolean)changeData.getNewValue();
        setMustIfNeed(newValue);
    }

    /**
     * 必录字段处理
     * @param newValue 是否必录
     */
    private void setMustIfNeed(Boolean newValue) {
        // Null means off. The same flag goes to all four fixed-frequency combos and to the
        // end-time field, so turning fixed frequency off removes all five requirements together.
        if(newValue == null){
            newValue = Boolean.FALSE;
        }
        ComboEdit startTypeCombo = (ComboEdit)this.getControl("fixedfrequencystarttype");
        ComboEdit startDateCombo = (ComboEdit)this.getControl("fixedfrequencystartdate");

        ComboEdit endTypeCombo = (ComboEdit)this.getControl("fixedfrequencyendtype");
        ComboEdit endDateCombo = (ComboEdit)this.getControl("fixedfrequencyenddate");
        startTypeCombo.setMustInput(newValue);
        startDateCombo.setMustInput(newValue);
        endTypeCombo.setMustInput(newValue);
        endDateCombo.setMustInput(newValue);

        TimeEdit timeEdit = (TimeEdit)this.getControl("fixedfrequencyendtime");
        timeEdit.setMustInput(newValue);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the genhisreport picker is handled. Its return data is cast to
        // ListSelectedRowCollection and passed, with the current record id and the view, to
        // generateHistoryReport.
        if (Objects.equals(closedCallBackEvent.getActionId(), "genhisreport")) {
            // 根据选中的期间生成历史报表
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            long reportPrepareId = this.getModel().getDataEntity().getLong("id");

            ReportPrepareHelper.generateHistoryReport(returnData, reportPrepareId, this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Proceeds only for the save confirm with a Yes result. Save is started through
        // invokeOperation, not through the bar_save click, so the duplicate check in
        // beforeItemClick is not raised a second time.
        if (StringUtils.equals(CONFIRM_SAVE_CALLBACK, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 先禁用当前的状态，保证原始的状态下只有一个是可用的
            this.getModel().setValue("enable", "0");
            this.getView().invokeOperation("save");
        }
    }
}
