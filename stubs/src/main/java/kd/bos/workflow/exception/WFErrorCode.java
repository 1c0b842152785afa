// Stand-in for the host platform's workflow error codes (kd.bos).
package kd.bos.workflow.exception;

public class WFErrorCode {

    private final String message;

    private WFErrorCode(String message) {
        this.message = message;
    }

    public static WFErrorCode workflowEngineNotConfiguration() {
        return new WFErrorCode("工作流引擎未配置。");
    }

    public String getMessage() {
        return message;
    }
}
