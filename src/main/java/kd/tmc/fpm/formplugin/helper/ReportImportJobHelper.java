/*
 * Builds the progress-dialog job form for a report import. A stoppable realtime job is set to run
 * the report import task class under a random id and the current language. Its parameters are the
 * caller's "customParams" map, to which the page, app and file URL are added. The job is wrapped
 * in a form that can go to background or be stopped, and it names a separate class for click
 * handling.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;

public class ReportImportJobHelper {

    /**
     * 构建进度条属性值
     */
    public static JobFormInfo getJobFormInfo(Map<String, Object> params, IFormView formView) {
        // 创建job，并填充job信息
        JobInfo jobInfo = new JobInfo();
        // 指定要执行的类
        jobInfo.setTaskClassname("kd.tmc.fpm.business.task.ReportImportDataTask");
        // 设置任务名称
        jobInfo.setName(ResManager.loadKDString("报表导入调度任务", "ReportPlanPlugin_18", "tmc-fpm-formplugin", new Object[0]));
        // 设置能否停止。
        jobInfo.setCanStop(true);
        // 设置任务类型。
        jobInfo.setJobType(JobType.REALTIME);
        // 设置客户端或租户等的语言
        jobInfo.setRunByLang(Lang.get());
        // 设置任务标题。
        jobInfo.setCaption(ResManager.loadKDString("执行报表导入调度任务", "ReportPlanPlugin_19", "tmc-fpm-formplugin", new Object[0]));
        // 设置id。
        jobInfo.setId(UUID.randomUUID().toString());
        // 设置传入的参数。
        // 其他想要传入 Task 的参数。
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        // The map is the one stored in params, so these puts change the caller's map. It must
        // exist and be mutable, or this line throws.
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        customParams.put("reportFileUrl", params.get("reportFileUrl"));
        jobInfo.setParams(customParams);
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);
        // 控制进度条弹窗，是否提供后台备查按钮。
        jobFormInfo.setCanBackground(true);
        // 设置能否停止。
        jobFormInfo.setCanStop(true);

        // The job form names this class as its click handler, separate from the task class that
        // performs the import.
        jobFormInfo.setClickClassName("kd.tmc.fpm.business.task.ReportImportDataClickTask");
        return jobFormInfo;
    }
}
