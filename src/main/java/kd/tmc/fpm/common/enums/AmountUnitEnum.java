/*
 * Maps each stored amount-unit code to its constant and display name. For the five numeric codes,
 * the code string is also the multiplier against one yuan. FROMPARENT means the unit is taken from
 * the parent template and has no numeric meaning.
 */
package kd.tmc.fpm.common.enums;

/**
 * 金额单位（amountunit / amtunit 的取值）。常量名与 AmountUnit 一一对应；取值即相对“元”的倍数，FROMPARENT 除外。
 */
public enum AmountUnitEnum {

    ONE("1", "元"),
    THOUSAND("1000", "千元"),
    TEN_THOUSAND("10000", "万元"),
    MILLION("1000000", "百万元"),
    HUNDRED_MILLION("100000000", "亿元"),
    FROMPARENT("fromparent", "取上级模板");

    private final String value;
    private final String name;

    AmountUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * @param value 取值
     * @return 取值对应的常量，未找到时返回 null
     */
    public static AmountUnitEnum get(String value) {
        for (AmountUnitEnum item : values()) {
            // Compares against the constant's own value, so a null argument matches nothing and
            // returns null instead of throwing.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
