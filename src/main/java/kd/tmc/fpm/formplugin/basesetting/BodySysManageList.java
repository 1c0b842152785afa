/*
 * Backs the body system list: it narrows the rows shown, checks the selection before backup and
 * export, and starts background jobs for both. Backup goes through JobForm with a job built by
 * getSystemCopyJob; export goes through JobFormInfoHelper. Import opens a modal form. Each
 * launched form carries a close callback action id, and closedCallBack uses that id to send the
 * result to the matching handler. All actions work on the list's currently selected rows.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.task.SystemExportTask;
import kd.tmc.fpm.business.task.result.TaskResult;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.helper.JobFormInfoHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 体系管理列表界面
 */
public class BodySysManageList extends AbstractListPlugin {

    /**
     * The authorization filter and the enabled-status filter are added only when the list is not
     * opened as a lookup. In a lookup, neither of these two conditions narrows the rows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();

        if (!lookUp) {
            qFilters.add(ModelHelper.getAllAuthQFilter());
            qFilters.add(new QFilter("applyrereportentry.rereporttypestatus", "=", "enable"));
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        ListSelectedRowCollection collection = this.getSelectedRows();
        // Primary keys are collected into a Set, so a row selected twice counts once toward the
        // size checks below.
        Set<Object> pkIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        switch (itemKey) {
            // 备份体系
            case "bar_copy":
                // With no row selected, the backup button is cancelled with a tip, and the
                // sys_copy operation never runs.
                if(pkIds.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要备份的体系数据。","BodySysManageList_1","tmc-fpm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Backup is limited to one row because getSystemCopyJob puts only the first
                // selected id into the job parameters. Other button keys fall through the switch
                // unchanged.
                if(pkIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量备份，请选择1条数据。","BodySysManageList_2","tmc-fpm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // This runs after the operation has finished. Deleting refreshes the list, while backup
        // and export each start their own background job.
        switch (operateKey) {
            case "deleteop":
                getView().invokeOperation("refresh");
                break;
            case "sys_copy":
                this.sysCopy();
                break;
            case "bodysys_export":
                export();
                break;
        }
    }

    private void export() {
        // 多选
        ListSelectedRowCollection collection = this.getSelectedRows();
        // Keys are cast to Long, so the list's primary keys must be Long values. Duplicates are
        // dropped before the ids are passed to the export task.
        List<Long> systemIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue)
                .map(Long.class::cast)
                .distinct()
                .collect(Collectors.toList());
        // beforeDoOperation has already required exactly one distinct key for bodysys_export, so
        // the list normally holds a single id here.
        if (EmptyUtil.isNoEmpty(systemIds)) {
            JobFormInfoHelper.dispatch(JobFormInfoHelper.getJobFormInfoParam()
                    // 当前界面
                    .setFormView(this.getView())
                    // 调度作业的执行类
                    .setTaskClassName(SystemExportTask.class.getName())
                    // 调度作业的名称
                    .setName(ResManager.loadKDString("体系导出调度任务", "BodySysManageList_9", "tmc-fpm-formplugin"))
                    // 调度作业的执行指示信息标题
                    .setCaption(ResManager.loadKDString("执行体导出调度任务", "BodySysManageList_10", "tmc-fpm-formplugin"))
                    // 执行SystemExportTask传递的执行参数
                    .addParam("systemIds", systemIds)
                    .addParam("pageId", this.getView().getPageId())
                    // 调度作业的点击处理类
                    .setClickClassName(ReportImportDataClickTask.class.getName())
                    .setCloseCallBack(new CloseCallBack(this, "bodysys_export"))
            );
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A close with no return data is ignored for every action id. The import callback is
        // matched but does nothing further.
        if (Objects.isNull(e.getReturnData())) {
            return;
        }

        switch (e.getActionId()) {
            case "systemCopyCloseCallBack":
                this.handleSystemCopyCallBack(e);
                break;
            case "bodysys_export":
                this.handleSystemExport(e);
                break;
            case "bodysys_import":
                break;
        }
    }

    private void handleSystemExport(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // The helper turns the raw return data into a TaskResult. A null result means there is
        // nothing to report.
        TaskResult taskResult = JobFormInfoHelper.parseTaskResult(returnData);
        if (taskResult == null) {
            return;
        }
        if (!taskResult.isSuccess()) {
            String errorMessage = taskResult.getErrorMessage();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行体系导出任务异常：%1$s", "BodySysManageList_7", "tmc-fpm-formplugin"), errorMessage));
            return;
        }
        // On success, the file location stored under "exportUrl" by the export task is handed to
        // the view for download.
        this.getView().download(taskResult.getResultInfo("exportUrl", String.class));
    }

    /**
     * 体系复制调度任务界面关闭后回调
     *
     * @param e 关闭回调事件
     */
    private void handleSystemCopyCallBack(ClosedCallBackEvent e) {
        // 获取体系复制调度作业返回的信息
        Object returnData = e.getReturnData();
        // The backup job form returns a Map whose "taskinfo" entry holds a TaskInfo serialized as
        // a JSON string.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskInfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskInfoObj)) {
            return;
        }
        String taskInfoStr = (String) taskInfoObj;
        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // If the task has not ended when the form closes, no message is shown and the list is not
        // refreshed.
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        // 异步任务的执行结果都放在TaskInfo中
        String data = taskInfo.getData();
        // The task's data JSON is expected to carry a Boolean "success" and, on failure, an
        // "errorMessage" list of strings.
        Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
        boolean success = (Boolean) mapData.get("success");
        if (!success) {
            List<String> errorMessage = (List<String>) mapData.get("errorMessage");
            if (!CollectionUtils.isEmpty(errorMessage)) {
                String errMsg = String.format(ResManager.loadKDString("执行体系备份任务异常：%1$s","BodySysManageList_5","tmc-fpm-formplugin"),
                        errorMessage.stream().reduce((a, b) -> a + '\n' + b).orElse(""));
                this.getView().showErrorNotification(errMsg);
            }
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("体系备份成功。","BodySysManageList_6","tmc-fpm-formplugin"));
            // The list is refreshed so the newly created backup shows up.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 备份体系，由SystemBackupsTask执行
     */
    private void sysCopy() {
        ListSelectedRowCollection collection = this.getSelectedRows();
        // Keys are not deduplicated here. The job uses only the first one, and beforeItemClick has
        // already limited the selection to one.
        List<Object> systemIds = collection.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(systemIds)) {
            JobFormInfo systemCopyJob = getSystemCopyJob(systemIds, this.getView());
            CloseCallBack closeCallBack = new CloseCallBack(this, "systemCopyCloseCallBack");
            // The action id "systemCopyCloseCallBack" is the one closedCallBack routes to
            // handleSystemCopyCallBack.
            systemCopyJob.setCloseCallBack(closeCallBack);
            JobForm.dispatch(systemCopyJob, this.getView());
        }
    }

    /**
     * Builds a real-time backup job that runs as the current user, organization and language,
     * under the form's service app id. systemIds must not be empty, because element 0 is read
     * without a check.
     */
    public static JobFormInfo getSystemCopyJob(List<Object> systemIds, IFormView formView) {
        JobInfo jobInfo = new JobInfo();
        // 业务作业使用服务appId
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        // 作业类型：实时作业
        jobInfo.setJobType(JobType.REALTIME);
        // The backup task class is given by name as a string. It must match the fully qualified
        // name of the task class exactly.
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.SystemBackupsTask");
        // 调度作业任务名称
        jobInfo.setName(ResManager.loadKDString("体系备份调度任务","BodySysManageList_3","tmc-fpm-formplugin"));
        // 实时作业不允许停止
        jobInfo.setCanStop(false);
        // 作业执行人为当前用户
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        // 作业执行指示信息的标题
        jobInfo.setCaption(ResManager.loadKDString("执行体系备份调度任务","BodySysManageList_4","tmc-fpm-formplugin"));
        // 每次启动调度作业生成唯一ID
        jobInfo.setId(UUID.randomUUID().toString());
        // 定义传入异步调度作业任务的参数，是一个Map<String, Object>
        Map<String, Object> params = new HashMap<>(8);
        // The task receives a single "systemId", along with the page id and app id it may need to
        // address the originating view.
        params.put("systemId", systemIds.get(0));
        params.put("pageId", formView.getPageId());
        params.put("appId", formView.getFormShowParameter().getServiceAppId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // 允许在后台执行
        jobFormInfo.setCanBackground(true);
        // 实时作业不允许终止
        jobFormInfo.setCanStop(false);
        // The same click handler class is used for the export job.
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This runs before the operation executes, so cancelling here also stops the
        // afterDoOperation handling for that operation key.
        FormOperate operate = (FormOperate) args.getSource();

        ListSelectedRowCollection collection = this.getSelectedRows();
        Set<Object> pkIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        switch (operate.getOperateKey()) {
            case "bodysys_export":
                // Export needs exactly one distinct key; both zero and several are rejected with
                // the same tip.
                if (pkIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行导出", "BodySysManageList_8", "tmc-fpm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "bodysys_import":
                // Import is not cancelled. It opens the fpm_bodysysimport form modally, and its
                // close is routed to the "bodysys_import" action id, which closedCallBack leaves
                // without handling.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("fpm_bodysysimport");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bodysys_import"));
                this.getView().showForm(formShowParameter);
                break;
        }
    }
}
