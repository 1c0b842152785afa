/*
 * Wraps a service call's outcome. The success factory sets the flag and the data, while the error
 * factory leaves the flag false and stores the messages; callers read the result through the three
 * getters.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The outcome of a business service call: success with its data, or failure with its messages.
 */
public class FpmOperateResult<T> implements Serializable {

    private boolean success;
    private T data;
    private List<String> messageList = new ArrayList<>();

    public static <T> FpmOperateResult<T> success(T data) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    /**
     * Copies the varargs into a new ArrayList so the list can grow. A call with no messages gives
     * an empty list, and data stays null.
     */
    public static <T> FpmOperateResult<T> error(String... messages) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.messageList = new ArrayList<>(Arrays.asList(messages));
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public List<String> getMessageList() {
        return messageList;
    }
}
