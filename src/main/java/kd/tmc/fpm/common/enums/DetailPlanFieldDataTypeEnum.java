/*
 * Maps each data type a detail-plan field can have (text, single or multiple basic data, amount,
 * date, enum) to its stored lowercase code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细计划字段的数据类型（datatype）。
 */
public enum DetailPlanFieldDataTypeEnum {

    /** 文本 */
    TEXT("text"),
    /** 基础资料 */
    BASEDATA("basedata"),
    /** 多选基础资料 */
    MUTIBASEDATA("mutibasedata"),
    /** 金额 */
    AMOUNT("amount"),
    /** 日期 */
    DATE("date"),
    /** 枚举选择 */
    ENUM("enum");

    private final String value;

    DetailPlanFieldDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
