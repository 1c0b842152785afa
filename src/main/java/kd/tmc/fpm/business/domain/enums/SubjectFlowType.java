/*
 * Holds the code of the unrestricted flow condition, "0", read through getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 分析查询的科目流向条件，编码同 FlowType。
 */
public enum SubjectFlowType {

    /** 不限 */
    NONLIMIT("0");

    private final String number;

    SubjectFlowType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
