/*
 * Maps the plan-execution operation codes to their names: actual occupation is "1" and
 * pre-occupation is "2". Only a name lookup is exposed.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划执行记录的执行操作（planexecuteop），取值同 PlanExecuteOpType。
 */
public enum ExecutePlanOpTypeEnum {

    WRITE("1", "实占写入"),
    PRE_OCCUPY_WRITE("2", "预占写入");

    private final String value;
    private final String name;

    ExecutePlanOpTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * @param value 操作取值
     * @return 操作名称，未找到时返回 null
     */
    public static String getName(String value) {
        // Scans both constants; null or an unknown code returns null, so callers that display the
        // name must handle that case.
        for (ExecutePlanOpTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return null;
    }
}
