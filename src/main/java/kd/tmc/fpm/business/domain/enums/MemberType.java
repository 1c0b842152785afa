/*
 * Lists the data types of a detail dimension member by datatype code, with a lookup from code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度成员的数据类型，编码同明细计划字段的 datatype。
 */
public enum MemberType {

    /** 基础资料 */
    BASE_DATA("basedata"),
    /** 金额 */
    AMOUNT("amount"),
    /** 日期 */
    DATE("date"),
    /** 枚举 */
    ENUM("enum");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    /**
     * @param number 编码
     * @return 编码对应的类型，未找到时返回 null
     */
    public static MemberType getDimsionByNumber(String number) {
        // The code has no getter and only this lookup reads it; an unknown or null code gives
        // null.
        for (MemberType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
