/*
 * Lists whether fixed-frequency reporting starts from last month or the current month, by stored
 * code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 固定频率填报的起止月份类型。
 */
public enum FixedFrequencyType implements ITypeEnum {

    /** 上月 */
    LAST_MONTH("1"),
    /** 当月 */
    CURRENT_MONTH("2");

    private final String number;

    FixedFrequencyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
