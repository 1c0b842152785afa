/*
 * Maps the staged and audited bill states to their codes, A and C.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据状态编码。
 */
public enum BillStatus {

    /** 暂存 */
    STAGE("A"),
    /** 已审核 */
    AUDITED("C");

    private final String number;

    BillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
