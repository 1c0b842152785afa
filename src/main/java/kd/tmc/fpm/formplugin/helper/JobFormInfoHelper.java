/*
 * Starts a background schedule job through JobForm and reads the result payload that the job
 * returns. Callers get a JobFormInfoParam from getJobFormInfoParam and chain its setters.
 * setFormView is needed because dispatch passes that view to JobForm, and because setFormView
 * fills appId and pageId. dispatch copies the parameter into a JobInfo and a JobFormInfo, and two
 * optional consumers can adjust each of these before JobForm.dispatch. parseTaskResult decodes the
 * "taskinfo" JSON of a finished task into a TaskResult.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.task.ReportImportDataClickTask;
import kd.tmc.fpm.business.task.result.TaskResult;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class JobFormInfoHelper {

    /**
     * traceId
     */
    public static final String TRACE_ID_KEY = "traceId";


    /**
     * The job's app id is the parameter's appId, which setFormView fills from the view's show
     * parameter when it is empty. The form view must be set before this call.
     */
    public static void dispatch(JobFormInfoParam jobFormInfoParam) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(jobFormInfoParam.getAppId());
        jobInfo.setJobType(jobFormInfoParam.getJobType());
        jobInfo.setTaskClassname(jobFormInfoParam.getTaskClassName());
        jobInfo.setName(jobFormInfoParam.getName());
        jobInfo.setCanStop(jobFormInfoParam.isCanStop());
        jobInfo.setRunByUserId(jobFormInfoParam.getRunByUserId());
        jobInfo.setRunByOrgId(jobFormInfoParam.getRunByOrgId());
        jobInfo.setRunByLang(jobFormInfoParam.getRunByLang());
        jobInfo.setCaption(jobFormInfoParam.getCaption());
        // The params map is handed over with the traceId added by the constructor and the pageId
        // added by setFormView.
        jobInfo.setParams(jobFormInfoParam.getParams());
        JobFormInfo jobFormInfo = new JobFormInfo();
        jobFormInfo.setJobInfo(jobInfo);

        // The JobInfo consumer runs after every field is copied, so whatever it sets takes
        // precedence over the parameter values.
        if (Objects.nonNull(jobFormInfoParam.getJobInfoConsumer())) {
            jobFormInfoParam.getJobInfoConsumer().accept(jobInfo);
        }

        jobFormInfo.setCanBackground(jobFormInfoParam.isCanBackGround());
        // canStop is applied to both the JobInfo and the JobFormInfo.
        jobFormInfo.setCanStop(jobFormInfoParam.isCanStop());
        jobFormInfo.setClickClassName(jobFormInfoParam.getClickClassName());
        jobFormInfo.setCloseCallBack(jobFormInfoParam.getCloseCallBack());

        // The JobFormInfo consumer runs last before dispatch, so it can override the four form
        // settings above.
        Consumer<JobFormInfo> jobFormInfoConsumer = jobFormInfoParam.getJobFormInfoConsumer();
        if (Objects.nonNull(jobFormInfoConsumer)) {
            jobFormInfoConsumer.accept(jobFormInfo);
        }

        // getFormView is null unless setFormView was called on the parameter.
        JobForm.dispatch(jobFormInfo, jobFormInfoParam.getFormView());

    }


    /**
     * Returns null when the input is not a map, when taskinfo is missing or empty, or when the
     * task has not ended; a TaskResult comes back only for a finished task.
     */
    public static TaskResult parseTaskResult(Object returnData) {
        if (!(returnData instanceof Map)) {
            return null;
        }

        Map<String, Object> result = (Map<String, Object>) returnData;
        Object taskInfoObj = result.get("taskinfo");
        if (EmptyUtil.isEmpty(taskInfoObj)) {
            return null;
        }

        String taskInfoStr = (String) taskInfoObj;

        if (EmptyUtil.isEmpty(taskInfoStr)) {
            return null;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        boolean taskEnd = taskInfo.isTaskEnd();
        if (!taskEnd) {
            return null;
        }

        String data = taskInfo.getData();
        // The task's data JSON becomes a map. The key "success" sets the success flag,
        // "errorMessage" adds an error, and any other key becomes result info. For example,
        // {"success":true,"count":3} gives success true and the result info count=3.
        Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        TaskResult taskResult = new TaskResult();

        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            if (Objects.equals(entry.getKey(), "success")) {
                taskResult.setSuccess((Boolean) entry.getValue());
                continue;
            }
            if (Objects.equals("errorMessage", entry.getKey())) {
                taskResult.addErrorMessage((String) entry.getValue());
                continue;
            }
            taskResult.addResultInfo(entry.getKey(), entry.getValue());
        }
        return taskResult;
    }


    /**
     * The defaults are a REALTIME job, can run in the background, cannot be stopped, a random UUID
     * id and ReportImportDataClickTask as the click class. The user, org, language and trace id
     * are read from the current request context when the object is constructed. Lombok adds
     * getters; Lombok generates no setter for a field that already has one or for the final params
     * map.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class JobFormInfoParam {
        /**
         * 微服务id
         */
        private String appId;
        /**
         * 任务类型
         */
        private JobType jobType = JobType.REALTIME;
        /**
         * 任务类
         */
        private String taskClassName;
        /**
         * 任务名称
         */
        private String name;
        /**
         * 执行任务的用户id
         */
        private Long runByUserId = Long.parseLong(RequestContext.get().getUserId());
        /**
         * 执行任务的组织id
         */
        private Long runByOrgId = RequestContext.get().getOrgId();
        /**
         * 执行任务的语言
         */
        private Lang runByLang = Lang.get();
        /**
         * 任务名称
         */
        private String caption;

        /**
         * 任务id
         */
        private String id = UUID.randomUUID().toString();
        /**
         * 参数
         */
        private final Map<String, Object> params = new HashMap<>(16);
        /**
         * 是否能后台执行
         */
        private boolean canBackGround = true;
        /**
         * 是否可停止
         */
        private boolean canStop = false;
        /**
         * 点击事件处理类
         */
        private String clickClassName = ReportImportDataClickTask.class.getName();

        /**
         * 关闭回调
         */
        private CloseCallBack closeCallBack;
        /**
         * 视图
         * {@link  IFormView}
         */
        private IFormView formView;


        /**
         * job任务
         * {@link JobInfo}
         */
        private Consumer<JobInfo> jobInfoConsumer;

        /**
         * job任务表单
         * {@link JobFormInfo}
         */
        private Consumer<JobFormInfo> jobFormInfoConsumer;

        public JobFormInfoParam() {
            // Every new parameter starts with the current trace id under TRACE_ID_KEY.
            this.addParam(TRACE_ID_KEY, RequestContext.get().getTraceId());
        }

        public JobFormInfoParam setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public JobFormInfoParam setJobType(JobType jobType) {
            this.jobType = jobType;
            return this;
        }

        public JobFormInfoParam setTaskClassName(String taskClassName) {
            this.taskClassName = taskClassName;
            return this;
        }

        public JobFormInfoParam setName(String name) {
            this.name = name;
            return this;
        }

        public JobFormInfoParam setRunByUserId(Long runByUserId) {
            this.runByUserId = runByUserId;
            return this;
        }

        public JobFormInfoParam setRunByOrgId(Long runByOrgId) {
            this.runByOrgId = runByOrgId;
            return this;
        }

        public JobFormInfoParam setRunByLang(Lang runByLang) {
            this.runByLang = runByLang;
            return this;
        }

        public JobFormInfoParam setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public JobFormInfoParam setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Declared final because the constructor calls it. A later call with the same key replaces
         * the earlier value, traceId included.
         */
        public final JobFormInfoParam addParam(String key, Object value) {
            this.params.put(key, value);
            return this;
        }

        public JobFormInfoParam setCanBackGround(boolean canBackGround) {
            this.canBackGround = canBackGround;
            return this;
        }

        public JobFormInfoParam setCanStop(boolean canStop) {
            this.canStop = canStop;
            return this;
        }

        public JobFormInfoParam setClickClassName(String clickClassName) {
            this.clickClassName = clickClassName;
            return this;
        }

        public JobFormInfoParam setCloseCallBack(CloseCallBack closeCallBack) {
            this.closeCallBack = closeCallBack;
            return this;
        }

        public JobFormInfoParam setFormView(IFormView formView) {
            this.formView = formView;
            if (EmptyUtil.isEmpty(this.appId)) {
                // The view's service app id is used only when no appId was set, so an earlier
                // setAppId wins, and a later setAppId also replaces this value.
                this.appId = formView.getFormShowParameter().getServiceAppId();
            }
            //添加pageId
            this.params.putIfAbsent("pageId", formView.getPageId());

            return this;
        }


        public JobFormInfoParam setJobInfoConsumer(Consumer<JobInfo> jobInfoConsumer) {
            this.jobInfoConsumer = jobInfoConsumer;
            return this;
        }

        public JobFormInfoParam setJobFormInfoConsumer(Consumer<JobFormInfo> jobFormInfoConsumer) {
            this.jobFormInfoConsumer = jobFormInfoConsumer;
            return this;
        }
    }


    /**
     * 得到参数
     */
    public static JobFormInfoParam getJobFormInfoParam() {
        // Each call returns a new instance with fresh defaults and a new id.
        return new JobFormInfoParam();
    }


}
