/*
 * Holds the stored codes for how a summary treats lower-level limits: only summarize and approve
 * ("1"), or also check the main limit ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 汇总参数的下级额度校验方式（sum_ischecksublimit）。
 */
public enum SummaryConfigCheckSubLimitEnum {

    /** 仅汇总审批 */
    ONLY_SUM_AUDIT("1"),
    /** 汇总并校验主表额度 */
    SUM_AND_CHECK_MAIN_LIMIT("2");

    private final String value;

    SummaryConfigCheckSubLimitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
