// Stand-in for the host platform's background job launcher (kd.bos): runs the task class at once, in-process, then hands its result to the close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.runner.HostView;
import kd.bos.runner.Out;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        Out.line("job " + job.getName() + ": " + job.getTaskClassname() + " " + SerializationUtils.toJsonString(job.getParams()));
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task class " + job.getTaskClassname(), e);
        }
        // The task runs on the calling thread before dispatch returns, so its exceptions reach the
        // caller, unlike the platform, which runs the job later through its scheduler.
        task.execute(RequestContext.get(), job.getParams());
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskEnd(true);
        taskInfo.setData(SerializationUtils.toJsonString(task.getCustomData()));
        Out.line("job " + job.getName() + " ended: " + taskInfo.getData());
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack == null || !(view instanceof HostView)) {
            return;
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        ClosedCallBackEvent closed = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : ((HostView) view).getPlugins()) {
            if (plugin.getClass().getName().equals(callBack.getControllerClassName())) {
                plugin.closedCallBack(closed);
            }
        }
    }
}
