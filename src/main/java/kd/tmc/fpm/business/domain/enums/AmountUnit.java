/*
 * Lists amount units with their stored code and display name. The numeric codes are the
 * multipliers to yuan; getByNumber looks a unit up by code, and convert maps it by constant name
 * to AmountUnitEnum.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额单位。常量名与 {@link AmountUnitEnum} 一一对应，编码与其取值相同。
 */
public enum AmountUnit {

    ONE("1", "元"),
    THOUSAND("1000", "千元"),
    TEN_THOUSAND("10000", "万元"),
    MILLION("1000000", "百万元"),
    HUNDRED_MILLION("100000000", "亿元"),
    /** 取上级模板的金额单位 */
    FROMPARENT("fromparent", "取上级模板");

    private final String number;
    private final String name;

    AmountUnit(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * @param number 编码
     * @return 编码对应的金额单位，未找到时返回 null
     */
    public static AmountUnit getByNumber(String number) {
        for (AmountUnit unit : values()) {
            // Exact match on the code; an unknown or null code gives null.
            if (unit.number.equals(number)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * 按常量名转换为 {@link AmountUnitEnum}。
     *
     * @param amountUnit 金额单位，可为 null
     * @return 同名的 AmountUnitEnum，入参为 null 时返回 null
     */
    public static AmountUnitEnum convert(AmountUnit amountUnit) {
        if (amountUnit == null) {
            return null;
        }
        // Uses valueOf by constant name, so AmountUnitEnum must have a constant of each name here,
        // or IllegalArgumentException is thrown.
        return AmountUnitEnum.valueOf(amountUnit.name());
    }
}
