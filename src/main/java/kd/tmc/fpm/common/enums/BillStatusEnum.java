/*
 * Holds the two stored bill-status letters, read through getCode: staged is "A" and audited is
 * "C".
 */
package kd.tmc.fpm.common.enums;

/**
 * 单据状态（billstatus）。
 */
public enum BillStatusEnum {

    /** 暂存 */
    STAGE("A"),
    /** 已审核 */
    AUDITED("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
