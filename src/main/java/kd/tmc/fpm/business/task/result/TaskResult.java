package kd.tmc.fpm.business.task.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a background task: whether it succeeded, its error messages and the other values it gave back.
 */
public class TaskResult implements Serializable {

    private boolean success;

    private final List<String> errorMessages = new ArrayList<>(2);

    private final Map<String, Object> resultInfo = new LinkedHashMap<>(8);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    /**
     * The error messages, one a line.
     */
    public String getErrorMessage() {
        return String.join("\n", errorMessages);
    }

    public void addResultInfo(String key, Object value) {
        resultInfo.put(key, value);
    }

    public <T> T getResultInfo(String key, Class<T> type) {
        return type.cast(resultInfo.get(key));
    }
}
