/*
 * Holds the stored approval-status code of an income/expense collection bill; only
 * not-submitted-for-approval, "0", is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支采集单的报批状态（approvalstatus）。
 */
public enum InoutCollectApprovalStatusEnum {

    /** 未报批 */
    NOT_APPROVAL("0");

    private final String code;

    InoutCollectApprovalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
