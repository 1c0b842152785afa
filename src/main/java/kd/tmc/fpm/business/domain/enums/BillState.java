/*
 * Maps bill states to their billstatus codes A, B and C with display names; getNumber gives the
 * code for the ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据状态（billstatus）。
 */
public enum BillState implements ITypeEnum {

    STAGE("A", "暂存"),
    COMMITTED("B", "已提交"),
    AUDITED("C", "已审核");

    private final String number;
    private final String name;

    BillState(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
