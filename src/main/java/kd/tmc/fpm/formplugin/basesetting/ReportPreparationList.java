/*
 * Drives the report preparation list, building on FpmBaseFilterPlugin, which supplies currModelId
 * and the filter-panel hooks. The list shows only records whose model is in the user's authorized
 * set. The three generate operations need exactly one selected row. After genhisreport succeeds, a
 * multi-select list of period members opens, filtered by that record's model, report type and
 * cycle. When it closes, the chosen periods and the selected row's key go to
 * ReportPrepareHelper.generateHistoryReport. initFilterItem stores the model id in the page cache
 * under bodysysmanage, where the new-record button reads it.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.utils.report.ReportPrepareHelper;
import kd.tmc.fpm.utils.system.DefaultModelHelper;

/**
 * @Description: 基础设置 —— 填报列表
 */
public class ReportPreparationList extends FpmBaseFilterPlugin {

    /**
     * 重写父类，筛选条件权限控制
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's conditions are built first; the model restriction is then appended to the
        // same list, so both apply.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        qFilters.add(new QFilter("bodysysmanage.id", "in", modelIdList));
    }

    @Override
    protected String getBodySystemProp() {
        // Names the model field, bodysysmanage, which this class also uses as the page-cache and
        // custom-parameter key.
        return "bodysysmanage";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op  = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            //生成计划编制单 && 生成历史填报单，仅允许选择一条记录
            case "genreportop":
            case "genreportopnonmq":
            case "genhisreport":
                // With zero rows or with several rows the operation is cancelled, each case with
                // its own tip; only exactly one row lets it run, and genreportopnonmq gets the
                // same check.
                if (this.getSelectedRows().size() < 1) {//未选取记录
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录执行。", "ReportPreparationList_0", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }else if (this.getSelectedRows().size() > 1) {//选取了多条记录
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持选择一条记录执行生成计划编制单。", "ReportPreparationList_1", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Opens the period picker for a successful genhisreport; a failed operation or a record that
     * can no longer be found ends it silently.
     */
    private void showReportPeriod(OperationResult operationResult) {
        if(!operationResult.isSuccess()){
            return;
        }
        //显示历史期间勾选框
        Long reportPrepareId = (Long) operationResult.getSuccessPkIds().get(0);
        String reportTypeIdProp = String.join(".", "orgreporttype", "id");
        String reportTypePeriodTypeProp = String.join(".", "orgreporttype", "orgreportcycle");
        // Gives "bodysysmanage,orgreporttype.id,orgreporttype.orgreportcycle", so one query yields
        // the model, report type and cycle.
        String selectFields = String.join(",","bodysysmanage", reportTypeIdProp, reportTypePeriodTypeProp);
        DynamicObject dynamicObject =QueryServiceHelper.queryOne("fpm_reportpreparation",selectFields,new QFilter[]{new QFilter("id","=",reportPrepareId)});
        if (dynamicObject == null){
            return;
        }
        ListShowParameter listShowParameter = CoreShowFormHelper.createShowListForm("fpm_member", true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowFrequent(false);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setHasRight(true);

        // The base condition keeps only members of the period dimension, and the conditions below
        // are added to this parameter's filter list.
        listShowParameter.setListFilterParameter(new ListFilterParameter(ListHelper.asList(new QFilter[]{new QFilter("dimtype", "=", DimensionType.PERIOD.getNumber())}), null));

        long systemId = dynamicObject.getLong("bodysysmanage");
        long reportTypeId = dynamicObject.getLong(reportTypeIdProp);
        String reportTypePeriodTypeStr = dynamicObject.getString(reportTypePeriodTypeProp);

        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable","=","1"));
        qFilters.add(new QFilter("status","=", BillStatus.AUDITED.getNumber()));
        qFilters.add(new QFilter("bodysystem","=",systemId));
        qFilters.add(new QFilter("reporttype","=",reportTypeId));
        // Starts the allowed period types with the report type's own cycle.
        List<String> list = ListHelper.asList(new String[]{reportTypePeriodTypeStr});

        //周报也可选择年周
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(),reportTypePeriodTypeStr)){
            // Example: a weekly cycle gives periodtype in {that cycle, the year-week number}, and
            // any other cycle keeps the single value.
            list.add(PeriodType.YEAR_WEEK.getNumber());
        }
        qFilters.add(new QFilter("periodtype","in", list));
        // Limits choices to periods ending no later than the date the helper derives from the
        // model, report type and cycle.
        qFilters.add(new QFilter("enddate","<=",ReportPrepareHelper.getCurrentAndBeforeDate(systemId,reportTypeId,reportTypePeriodTypeStr)));
        // The genhisreport action id routes the picker's closing to the matching branch of
        // closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "genhisreport"));
        this.getView().showForm(listShowParameter);
    }


    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("genreportop".equals(operateKey)){
            //开始生成报告后，需要重置成功提示信息准确性
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if(!CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                // Error keys are read as strings and parsed to Long, so they match the Long
                // success keys whatever the key's stored type. Example: ids 100 and 101 are
                // selected and 101 fails validation, so the success list keeps only 100 and the
                // success message counts one record.
                List<Long> errIdList = allErrorOrValidateInfo.stream().map(item->Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
                operationResult.getSuccessPkIds().removeAll(errIdList);
            }
        }
        else if(Objects.equals("genhisreport", operateKey)){
            this.showReportPeriod(afterDoOperationEventArgs.getOperationResult());
        }
    }


    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("newExit".equals(actionId)){
            // newExit comes from the new-record form opened in beforeItemClick, so the list
            // reloads to show the record just saved.
            this.getView().invokeOperation("refresh");
        }
        else if(Objects.equals(actionId, "genhisreport")){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The record key is taken from the list's current selection, which is still the single
            // row that passed beforeDoOperation.
            Long primaryKeyValue = (Long)getSelectedRows().get(0).getPrimaryKeyValue();
            ReportPrepareHelper.generateHistoryReport(returnData,primaryKeyValue,getView());
        }
    }

    /**
     * 显示单据前事件
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Only a present but empty parameter map gets link=1; maps that already hold parameters
        // are passed on unchanged.
        if(customParams!=null && customParams.size() == 0){
            showParameter.setCustomParam("link", "1");
        }
    }


    /**
     * 初始化筛选条件
     */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        super.initFilterItem(args);
        //若无模型数据，则默认选择模型为“基础数据”
        if(EmptyUtil.isEmpty(this.currModelId)){
            // Used only when the parent left no model; if no default exists either, currModelId
            // stays empty and the report type filter is not loaded.
            Long systemId = DefaultModelHelper.getBaseDataDefaultSystemId();
            if(EmptyUtil.isNoEmpty(systemId)){
                this.currModelId = systemId;
                this.getPageCache().put("bodysysmanage", this.currModelId.toString());
            }
        }

        if(this.currModelId != null){
            this.getPageCache().put("bodysysmanage", this.currModelId.toString());
            // Setting the custom parameter too lets later requests from this view read the chosen
            // model, besides the page cache.
            this.getView().getFormShowParameter().setCustomParam("bodysysmanage", this.currModelId.toString());
        }
        for(FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Every report type column, matched by prefix, loses its default value so no type is
            // preselected.
            if(fieldName.startsWith("orgreporttype")){
                commonFilterColumn.setDefaultValue("");
                //无业务体系时不加载报告类型
                if(this.currModelId == null){
                    continue;
                }

                //仅可用已分配的组织报告类型
                DynamicObject bodySysManage = FpmDataServiceHelper.getBodySystemByCache(Long.parseLong(this.currModelId.toString()));
                DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
                List<Long> orgReportTypeIds = new ArrayList<>(dynamicObjectCollection.size());
                for(DynamicObject dyObj : dynamicObjectCollection){
                    DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                    if(dynamicObject != null){
                        Long reportTypeId = dynamicObject.getLong("id");
                        orgReportTypeIds.add(reportTypeId);
                    }
                }

                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("enable", "=", "1"));
                if(this.currModelId != null){
                    //已分配的组织报告类型
                    qFilterList.add(new QFilter("id", "in", orgReportTypeIds));
                    commonFilterColumn.setComboItems(this.initOrgReportType(qFilterList.toArray(new QFilter[0])));
                }
                else{
                    commonFilterColumn.setComboItems(new ArrayList<>());
                    return;
                }
            }
        }
    }


    /**
     * 初始化报告类型
     */
    private List<ComboItem> initOrgReportType(QFilter[] qFilters){
        // Each enabled, matching report type becomes one combo item, with its name as caption and
        // its id string as value; no match gives an empty list.
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_orgreporttype",
                "id,name", qFilters);
        if (!CollectionUtils.isEmpty(queryResult)) {
            for (DynamicObject orgReportType : queryResult) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(orgReportType.getString("name")));
                item.setValue(orgReportType.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 工具栏点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The default new action is cancelled and replaced with the preparation form in add-new
        // mode on a main tab, so the cached model id can be passed to it.
        if (Objects.equals("tblnew", itemKey)) {
            evt.setCancel(true);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setAppId("fpm");
            parameter.setFormId("fpm_reportpreparation");

            parameter.setStatus(OperationStatus.ADDNEW);
            // The value is whatever initFilterItem cached and can be null when no model was
            // resolved.
            parameter.setCustomParam("bodysysmanage", this.getPageCache().get("bodysysmanage"));
            parameter.setCloseCallBack(new CloseCallBack(this, "newExit"));

            this.getView().showForm(parameter);
        }
    }


    @Override
    protected void fillPageData() {

    }

    @Override
    protected String getEntityName() {
        return null;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(fieldName.startsWith("orgreporttype")){
            // The parent's conditions are dropped so the picker uses only the ones set below.
            args.getQfilters().clear();
            //无业务体系时不返回任何报告类型
            if(EmptyUtil.isEmpty(this.currModelId) || Objects.equals("-1", this.currModelId)){
                // The single condition on "-1" replaces all others, matching the empty result the
                // comment above promises.
                args.getQfilters().add(new QFilter("-1", "=", 1));
                return;
            }
            //仅可用已分配的组织报告类型
            DynamicObject bodySysManage = FpmDataServiceHelper.getBodySystemByCache(Long.parseLong(this.currModelId.toString()));
            DynamicObjectCollection dynamicObjectCollection = bodySysManage.getDynamicObjectCollection("applyrereportentry");
            List<Long> orgReportTypeIds = new ArrayList<>(dynamicObjectCollection.size());
            for(DynamicObject dyObj : dynamicObjectCollection){
                DynamicObject dynamicObject = dyObj.getDynamicObject("rerporttype");
                if(dynamicObject != null){
                    Long reportTypeId = dynamicObject.getLong("id");
                    orgReportTypeIds.add(reportTypeId);
                }
            }

            //已分配的组织报告类型
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("enable", "=", "1"));
            qFilterList.add(new QFilter("id", "in", orgReportTypeIds));
            args.getQfilters().addAll(qFilterList);
        }
    }

}
