/*
 * Holds the detail reporting types as period-type letters, from half-year down to day; unlike the
 * cycle enum, it has no year entry.
 */
package kd.tmc.fpm.common.enums;

/**
 * 编报类型的明细编报类型（orgreporttype），取值同期间类型。
 */
public enum OrgReportTypeEnum {

    /** 半年 */
    HALFYEAR("H"),
    /** 季 */
    QUARTER("Q"),
    /** 月 */
    MONTH("M"),
    /** 旬 */
    TEN("T"),
    /** 周 */
    WEEK("W"),
    /** 日 */
    DAY("D");

    private final String value;

    OrgReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
