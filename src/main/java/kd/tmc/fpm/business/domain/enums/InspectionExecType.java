/*
 * Lists whether an inspection runs by date or by period, by its exectype code, for the ITypeEnum
 * lookup.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检执行方式（exectype）。
 */
public enum InspectionExecType implements ITypeEnum {

    /** 按日期 */
    BY_DATE("1"),
    /** 按期间 */
    BY_PERIOD("2");

    private final String number;

    InspectionExecType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
