/*
 * Pairs both report plan types with the string codes stored for them: "1" for a plan and "2" for a
 * summary.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划表类型（reportplantype）。
 */
public enum ReportPlanType {

    /** 计划编制 */
    REPORTPLAN("1"),
    /** 汇总编制 */
    SUMPLAN("2");

    private final String number;

    ReportPlanType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
