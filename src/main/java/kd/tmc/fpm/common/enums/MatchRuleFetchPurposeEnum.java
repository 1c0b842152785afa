/*
 * Holds the stored fetch-purpose codes of a fetch rule: plan preparation is "1" and execution
 * control is "2".
 */
package kd.tmc.fpm.common.enums;

/**
 * 取数规则的取数用途（fetchpurpose）。
 */
public enum MatchRuleFetchPurposeEnum {

    /** 计划编制 */
    PLAN_REPORT("1"),
    /** 执行控制 */
    EXECUTE_CONTROL("2");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
