/*
 * Maps the plan-status letters of a plan report: A ineffective, B effective, C reporting and D
 * sent back.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划表的计划状态（planstatus）。
 */
public enum ReportPlanStatusEnum {

    /** 未生效 */
    INEFFECTIVE("A"),
    /** 已生效 */
    EFFECTIVE("B"),
    /** 上报中 */
    REPORTING("C"),
    /** 已打回 */
    BEBACK("D");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return 状态为上报中或已生效时返回 true
     */
    public static boolean isReportOrEffective(String value) {
        // Reporting ("C") and effective ("B") give true; ineffective, sent back, null and unknown
        // letters give false.
        return REPORTING.value.equals(value) || EFFECTIVE.value.equals(value);
    }
}
