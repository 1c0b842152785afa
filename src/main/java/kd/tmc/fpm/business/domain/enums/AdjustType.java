/*
 * Lists the adjustment types of a plan adjustment bill, each tied to its adjusttype code, which
 * getNumber returns.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划调整单的调整类型（字段 adjusttype）。
 */
public enum AdjustType implements ITypeEnum {

    /** 常规调整 */
    NORMAL("1"),
    /** 滚动调整 */
    ROLL("2");

    private final String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
