/*
 * Maps how a smart-collection field mapping gets its value: from a source field ("1"), a fixed
 * constant ("2") or a calculation formula ("3").
 */
package kd.tmc.fpm.common.enums;

/**
 * 智能采集字段映射的取值方式（valtype）。
 */
public enum GetValueTypeEnum {

    /** 来源字段 */
    SOURCE_FIELD("1"),
    /** 固定值 */
    CONSTANT("2"),
    /** 计算公式 */
    CALC_FORMULA("3");

    private final String value;

    GetValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return 取值与该取值方式相同时返回 true
     */
    public static boolean compare(GetValueTypeEnum type, String value) {
        // The null check on type lets callers pass the result of getValueTypeEnum directly; for
        // example, compare(null, "1") is false and compare(CONSTANT, "2") is true.
        return type != null && type.value.equals(value);
    }

    /**
     * @param value 取值
     * @return 取值对应的取值方式，未找到时返回 null
     */
    public static GetValueTypeEnum getValueTypeEnum(String value) {
        for (GetValueTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
