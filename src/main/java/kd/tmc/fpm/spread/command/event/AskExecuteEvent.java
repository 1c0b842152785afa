/*
 * Carries a spreadsheet action name with its parameters as a serializable bean.
 */
package kd.tmc.fpm.spread.command.event;

import java.io.Serializable;

/**
 * 电子表格执行某动作（如删除行）前向插件询问：动作名及其参数（删除行时为行号列表）。
 */
public class AskExecuteEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String method;
    /**
     * params is untyped, so a reader must cast it to the type that the named action carries.
     */
    private Object params;

    public AskExecuteEvent() {
    }

    public AskExecuteEvent(String method, Object params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}
