/*
 * Maps each kind of execution write to the string code stored for it, read back through getValue;
 * for example, a pre-occupy write is "2".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行操作（planexecuteop），编码同 ExecutePlanOpTypeEnum。
 */
public enum PlanExecuteOpType {

    /** 实占写入 */
    WRITE("1"),
    /** 预占写入 */
    PRE_OCCUPY_WRITE("2");

    /**
     * The stored code; it is fixed per constant and cannot change after construction.
     */
    private final String value;

    PlanExecuteOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
