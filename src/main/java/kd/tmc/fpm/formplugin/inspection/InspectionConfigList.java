/*
 * Drives an inspection configuration list. It limits rows to authorized body systems, lets the
 * user run an inspection for one selected configuration, and opens the inspection log. Running an
 * inspection is a chain of steps. The execinspection operation opens a modal dialog, whose close
 * callback turns the returned data into an InspectHeader and dispatches a realtime scheduled job,
 * and the job's close callback reports success or the error message. The body system id picked in
 * the list filter is kept in the page cache, and showInspectionLog passes it to the log list as a
 * custom parameter.
 */
package kd.tmc.fpm.formplugin.inspection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.basesetting.FpmBaseFilterPlugin;

/**
 * @description 巡检配置列表
 */
public class InspectionConfigList extends FpmBaseFilterPlugin {

    /**
     * Names the property that holds the body system reference, the same prefix setFilter matches.
     */
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Takes the first non-null filter on any bodysys property. Only a filter on exactly
        // bodysys.id is remembered below.
        Optional<QFilter> first = qFilters.stream().filter(Objects::nonNull).filter(i -> i.getProperty().startsWith("bodysys")).findFirst();
        QFilter systemFilter = first.orElse(null);
        if (systemFilter != null) {
            String property = systemFilter.getProperty();
            if ("bodysys.id".equals(property)) {
                // The value is cached as text for showInspectionLog. If the value is a list, it
                // stringifies with brackets, e.g. "[101, 102]", which
                // InspectionLogList.initFilterItem reduces to 101.
                this.getPageCache().put("INSPECTION_CONFIG_MODEL_CACHE_KEY", systemFilter.getValue().toString());
            }
        }

        // Appended whether or not a body system was picked, so rows are always restricted to the
        // ids from getAuthBodySystemIds.
        qFilters.add(new QFilter("bodysys.id", "in", getAuthBodySystemIds()));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "execinspection":
                // Only a selection of more than one row is refused here. The dialog and
                // wrapperHeader later read the first selected row, so exactly one row is expected.
                if (this.getSelectedRows().size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录执行巡检", "InspectionConfigList_3", "tmc-fpm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "execinspection":
                // The dialog opens only when the operation itself succeeded, so a failed
                // execinspection stops the chain here.
                if (args.getOperationResult().isSuccess()) {
                    //打开弹框
                    showExecInspectionForm();
                }
                break;
            case "inspectionlog":
                showInspectionLog();
                break;
            default:
                break;
        }
    }

    private void showExecInspectionForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_exec_inspection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id execinspection routes the dialog's close back to execInspection through
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "execinspection"));

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Passes the configuration's primary key to the dialog. With one row selected, get(0) is
        // that row.
        showParameter.setCustomParam("inspectionConfigId", selectedRows.get(0).getPrimaryKeyValue());
        showParameter.setCaption(ResManager.loadKDString("执行巡检", "InspectionConfigList_0", "tmc-fpm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    private void showInspectionLog() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fpm_inspection_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // Reads whatever setFilter last cached for this page, which may be nothing if no
        // bodysys.id filter was applied.
        String modelId = this.getPageCache().get("INSPECTION_CONFIG_MODEL_CACHE_KEY");
        showParameter.setCustomParam("INSPECTION_CONFIG_MODEL_CACHE_KEY", modelId);
        showParameter.setCaption(ResManager.loadKDString("巡检日志", "InspectionConfigList_1", "tmc-fpm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Two action ids arrive here: execinspection from the run dialog, and
        // execInspectionCallBack from the job form dispatched in execInspection.
        switch (actionId) {
            case "execinspection":
                execInspection(closedCallBackEvent.getReturnData());
                break;
            case "execInspectionCallBack":
                afterExecInspectionCallBack(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    // 执行巡检弹框返回后调度巡检任务
    private void execInspection(Object returnData) {
        // If the dialog returns nothing, no job is started.
        if (returnData == null) {
            return;
        }
        // The notice is shown before dispatch, because the outcome is reported later in
        // afterExecInspectionCallBack.
        this.getView().showSuccessNotification(ResManager.loadKDString("已开始执行数据巡检，请稍后查看巡检结果。", "InspectionConfigList_2", "tmc-fpm-formplugin", new Object[0]));

        DynamicObject execInfo = (DynamicObject) returnData;

        InspectHeader header = wrapperHeader(execInfo);
        //调用job调度
        CloseCallBack closeCallBack = new CloseCallBack(this, "execInspectionCallBack");
        JobFormInfo execJobInfo = getExecJobInfo(header, this.getView());
        execJobInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(execJobInfo, this.getView());
    }


    /**
     * Builds a realtime, non-stoppable job that runs as the current user, organization and
     * language, with a random id. The task receives the serialized header, the page id and the
     * trace id as parameters. The job form may move to the background but cannot be stopped.
     */
    public static JobFormInfo getExecJobInfo(InspectHeader header, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ExecInspectionTask");
        jobInfo.setName(ResManager.loadKDString("执行巡检调度任务", "InspectionConfigList_4", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setCaption(ResManager.loadKDString("执行巡检调度任务", "InspectionConfigList_5", "tmc-fpm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(2);
        String headerStr = FpmSerializeUtil.serialize(header);
        params.put("inspectHeader", headerStr);
        params.put("pageId", view.getPageId());
        params.put("traceId", RequestContext.get().getTraceId());

        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }

    private void afterExecInspectionCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();

        // A return that is not a map, or that lacks a non-empty taskinfo string, is ignored.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfoObj = result.get("taskinfo");
            if (EmptyUtil.isEmpty(taskinfoObj)) {
                return;
            }

            String taskInfoStr = (String) taskinfoObj;
            if (EmptyUtil.isEmpty(taskInfoStr)) {
                return;
            }

            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            //任务是否结束
            if (taskInfo.isTaskEnd()) {
                String data = taskInfo.getData();
                Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                boolean success = (boolean) mapData.get("success");
                if (!success) {
                    String errorMessage = (String) mapData.get("errorMessage");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行巡检任务异常：%s", "InspectionConfigList_6", "tmc-fpm-formplugin", new Object[0]), errorMessage));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "InspectionConfigList_7", "tmc-fpm-formplugin", new Object[0]));
                }
            }
        }
    }

    private InspectHeader wrapperHeader(DynamicObject execInfo) {

        InspectHeader header = new InspectHeader();
        // The configuration id comes from the first selected row's primary key, cast to Long.
        header.setInspectionConfigId((Long) this.getSelectedRows().get(0).getPrimaryKeyValue());

        // The exec type is resolved from the exectype number and decides which scope fields are
        // read: dates for BY_DATE, period ids for BY_PERIOD, and neither for any other type.
        InspectionExecType execType = ITypeEnum.getByNumber(execInfo.getString("exectype"), InspectionExecType.class);
        header.setExecType(execType);

        if (execType == InspectionExecType.BY_DATE) {
            header.setStartDate(execInfo.getDate("startdate"));
            header.setEndDate(execInfo.getDate("enddate"));
        } else if (execType == InspectionExecType.BY_PERIOD) {
            DynamicObjectCollection periodScopeCollection = execInfo.getDynamicObjectCollection("exec_period_scope");
            // Each row of the multi-select period field holds its base data under fbasedataid, and
            // its id is collected. For example, rows for periods 7 and 8 give [7, 8].
            List<Long> periodScope = periodScopeCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            header.setPeriodScope(periodScope);
        }

        // The organization scope is read for every exec type, in the same way as the periods.
        DynamicObjectCollection orgScopeCollection = execInfo.getDynamicObjectCollection("exec_org_scope");
        List<Long> orgScope = orgScopeCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        header.setOrgScope(orgScope);

        return header;
    }

}
