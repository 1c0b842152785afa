// Stand-in for the host platform's background task base (kd.bos): a task runs with the job's parameters and feeds back custom data.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
