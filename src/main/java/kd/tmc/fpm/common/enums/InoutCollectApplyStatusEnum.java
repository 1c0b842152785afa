/*
 * Holds the stored apply-status code of an income/expense collection bill; only not-applied, "0",
 * is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支采集单的申请状态（applystatus）。
 */
public enum InoutCollectApplyStatusEnum {

    /** 未申请 */
    NOT_APPLY("0");

    private final String code;

    InoutCollectApplyStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
