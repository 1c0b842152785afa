/*
 * Pairs stored period-strategy codes with names: control against the current period ("1") or
 * against detail periods ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 管控方式配置的期间管控策略（periodstrategy）。
 */
public enum PeriodControlStrategyEnum {

    CURRENT_CONTROL("1", "当前期间管控"),
    DETAIL_PERIOD_CONTROL("2", "明细期间管控");

    private final String value;
    private final String name;

    PeriodControlStrategyEnum(String value, String name) {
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
