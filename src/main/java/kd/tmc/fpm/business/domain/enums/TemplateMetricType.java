/*
 * Maps each preset metric type to its string code, and the same code also serves as its ITypeEnum
 * number.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 度量成员的预置类型（metricpresettype），编码同 TemplateMetricTypeEnum。
 */
public enum TemplateMetricType implements ITypeEnum {

    /** 计划金额 */
    PLANAMT("planamt"),
    /** 锁定（预占）金额 */
    LOCKAMT("lockamt"),
    /** 实际执行金额 */
    ACTMAT("actmat"),
    /** 可用金额 */
    AVAILABLEAMT("availableamt"),
    /** 执行率 */
    EXECUTEPERCENT("executepercent"),
    /** 偏差率 */
    DEVIATIONPERCENT("deviationpercent"),
    /** 上报计划金额 */
    REPORTPLANAMT("reportplanamt"),
    /** 原计划金额 */
    ORIGINALPLANAMT("originalplanamt");

    private final String code;

    TemplateMetricType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the same code as getCode, so EXECUTEPERCENT gives "executepercent" either way; if
     * one of the two changed without the other, lookups through the two would disagree.
     */
    @Override
    public String getNumber() {
        return code;
    }
}
