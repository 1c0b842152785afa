/*
 * Lists the detail dimension types of detail-plan fields, each with a display name. The constant
 * name itself is the stored value. Plan amount and the two counterparty types are fixed, and
 * twenty-two numbered constants are reserved for custom fields.
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细计划字段的明细维度类型（detaildimtype 存放常量名）。EXTRA_1 至 EXTRA_22 为自定义明细字段。
 */
public enum DetailDimTypeEnum {

    PLAN_AMOUNT("计划金额"),
    CONNTERPARTY_TYPE("往来单位类型"),
    COUNTERPARTY_NAME("往来单位名称"),
    EXTRA_1("自定义字段1"),
    EXTRA_2("自定义字段2"),
    EXTRA_3("自定义字段3"),
    EXTRA_4("自定义字段4"),
    EXTRA_5("自定义字段5"),
    EXTRA_6("自定义字段6"),
    EXTRA_7("自定义字段7"),
    EXTRA_8("自定义字段8"),
    EXTRA_9("自定义字段9"),
    EXTRA_10("自定义字段10"),
    EXTRA_11("自定义字段11"),
    EXTRA_12("自定义字段12"),
    EXTRA_13("自定义字段13"),
    EXTRA_14("自定义字段14"),
    EXTRA_15("自定义字段15"),
    EXTRA_16("自定义字段16"),
    EXTRA_17("自定义字段17"),
    EXTRA_18("自定义字段18"),
    EXTRA_19("自定义字段19"),
    EXTRA_20("自定义字段20"),
    EXTRA_21("自定义字段21"),
    EXTRA_22("自定义字段22");

    private final String name;

    DetailDimTypeEnum(String name) {
        this.name = name;
    }

    /**
     * The stored value is the constant name, so renaming a constant stops rows saved under the old
     * name from resolving.
     */
    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /**
     * @param value 取值（常量名）
     * @return 取值对应的常量，未找到时返回 null
     */
    public static DetailDimTypeEnum getByValue(String value) {
        for (DetailDimTypeEnum item : values()) {
            // Matches the constant name exactly and case-sensitively; unlike valueOf, it returns
            // null instead of throwing for null or unknown input.
            if (item.name().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
