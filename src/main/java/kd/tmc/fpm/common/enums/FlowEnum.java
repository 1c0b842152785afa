/*
 * Pairs fund-flow codes with display names; only unrestricted ("0") and balance ("3") are defined
 * here.
 */
package kd.tmc.fpm.common.enums;

/**
 * 资金流向（flow），取值同 FlowType。
 */
public enum FlowEnum {

    NONLIMIT("0", "不限"),
    BALANCE("3", "余额");

    private final String value;
    private final String name;

    FlowEnum(String value, String name) {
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
