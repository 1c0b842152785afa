/*
 * Holds the preset metric codes for plan amount, locked amount and actual executed amount, read
 * through getCode.
 */
package kd.tmc.fpm.common.enums;

/**
 * 度量成员的预置类型（metricpresettype），编码同 TemplateMetricType。
 */
public enum TemplateMetricTypeEnum {

    /** 计划金额 */
    PLANAMT("planamt"),
    /** 锁定金额 */
    LOCKAMT("lockamt"),
    /** 实际执行金额 */
    ACTMAT("actmat");

    private final String code;

    TemplateMetricTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
