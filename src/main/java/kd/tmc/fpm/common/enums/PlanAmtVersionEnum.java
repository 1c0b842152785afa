/*
 * Holds the plan-amount version codes with display names; only the effective version, code "1", is
 * defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划金额版本（plannversion）。
 */
public enum PlanAmtVersionEnum {

    EFFECTIVEVERSION("1", "生效版本");

    private final String value;
    private final String name;

    PlanAmtVersionEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
