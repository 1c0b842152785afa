/*
 * Imports body-system data from uploaded files through a background job. The upload and
 * afterRemove handlers keep a JSON list of file URLs in the page cache. When the "btnok" operation
 * succeeds, that list is passed to a dispatched SystemImportTask. closedCallBack then reads the
 * task result and reports it. Files must be uploaded before confirming, and the form is expected
 * to be opened from a list view, because the result is shown on the parent list.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.IBodySysImportService;
import kd.tmc.fpm.business.task.SystemImportTask;
import kd.tmc.fpm.business.task.result.TaskResult;
import kd.tmc.fpm.formplugin.helper.JobFormInfoHelper;

import org.apache.commons.lang3.StringUtils;

public class BodySysImportPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * One key serves three roles: the page-cache entry for the URL list, the task parameter name,
     * and the close callback's action id.
     */
    private static final String UPLOAD_FILE_NAME = "uploadFileName";
    public static final String BTN_OK = "btnok";
    public static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Only a successful "btnok" operation starts the import; a failed or missing result does
        // nothing here.
        if (!Objects.equals(BTN_OK, operateKey)) {
            return;
        }

        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }

        String uploadFileName = this.getPageCache().get(UPLOAD_FILE_NAME);
        if (StringUtils.isEmpty(uploadFileName)) {
            // Throwing here aborts the dispatch and shows the message to the user.
            throw new KDBizException(ResManager.loadKDString("请先上传文件。", "BodySysImportPlugin_0", "tmc-fpm-formplugin", new Object[0]));
        }

        JobFormInfoHelper.dispatch(JobFormInfoHelper.getJobFormInfoParam()
                .setFormView(this.getView())
                .setTaskClassName(SystemImportTask.class.getName())
                .setName(ResManager.loadKDString("体系导入调度任务", "BodySysImportPlugin_1", "tmc-fpm-formplugin", new Object[0]))
                .setCaption(ResManager.loadKDString("执行体导入调度任务", "BodySysImportPlugin_2", "tmc-fpm-formplugin", new Object[0]))
                .addParam(UPLOAD_FILE_NAME, uploadFileName)
                .setCloseCallBack(new CloseCallBack(this, UPLOAD_FILE_NAME)));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A result that cannot be parsed into a TaskResult is ignored without any message.
        TaskResult taskResult = JobFormInfoHelper.parseTaskResult(returnData);
        if (taskResult == null) {
            return;
        }

        // Task failures are reported on this form, which stays open.
        if (!taskResult.isSuccess()) {
            this.getView().showErrorNotification(taskResult.getErrorMessage());
            return;
        }

        if (Objects.equals(actionId, UPLOAD_FILE_NAME)) {
            String message =  taskResult.getResultInfo("message", String.class);
            IBodySysImportService.Status status =  IBodySysImportService.Status.getStatus(taskResult.getResultInfo("status", String.class));

            // The cast requires the parent to be a list view.
            IListView parentView = (IListView)this.getView().getParentView();
            switch (status) {
                // Full or partial success notifies and refreshes the parent list, then closes this
                // form.
                case SUCCESS:
                    parentView.showSuccessNotification(message);
                    parentView.refresh();
                    this.getView().close();
                    break;
                case SOME_SUCCESS:
                    parentView.showTipNotification(message);
                    parentView.refresh();
                    this.getView().close();
                    break;
                // On failure the form stays open, and its message is shown here.
                case FAILED:
                    this.getView().showErrorNotification(message);
                    break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL_AP);
        attach.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        String uploadFileName = this.getPageCache().get(UPLOAD_FILE_NAME);
        // New URLs are appended to any already cached, e.g. cached ["a"] plus an upload of "b"
        // gives ["a","b"].
        List<String> urls = EmptyUtil.isNoEmpty(uploadFileName) ? SerializationUtils.fromJsonString(uploadFileName, List.class) : new ArrayList<>(2);
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }

        if (EmptyUtil.isNoEmpty(urls)) {
            this.getPageCache().put(UPLOAD_FILE_NAME, SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Each removed attachment's URL is dropped from the cached list, and the remainder is written
     * back even when it is empty.
     */
    public void afterRemove(UploadEvent evt) {
        String uploadFileName = this.getPageCache().get(UPLOAD_FILE_NAME);
        if (EmptyUtil.isEmpty(uploadFileName)) {
            return;
        }
        List<String> urls = (List<String>) SerializationUtils.fromJsonString(uploadFileName, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String)  ((Map) object).get("url");
            urls.remove(url);
        }
        this.getPageCache().put(UPLOAD_FILE_NAME, SerializationUtils.toJsonString(urls));
    }
}
