/*
 * Names the place a report submit started from, each with the code passed as an operation
 * parameter: "op" or "oplist".
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划表提交的发起位置，作为操作参数 ReportOpType 传递。
 */
public enum ReportOpType {

    /** 单据界面 */
    OP("op"),
    /** 列表 */
    OP_LIST("oplist");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
