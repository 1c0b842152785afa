package kd.tmc.fpm.business.domain.enums;

/**
 * 规则校验的数据来源。
 */
public enum ReportDataSourceType {

    /** 计划编制 */
    REPORT,
    /** 计划汇总 */
    REPORT_SUM,
    /** 计划调整 */
    REPORT_PLAN_CHANGE
}
