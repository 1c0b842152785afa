/*
 * Gives each summary type of a summary plan its string code through the ITypeEnum getNumber
 * method.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 汇总计划的汇总类型。
 */
public enum SumPlanSumType implements ITypeEnum {

    /** 计划编制汇总 */
    PLANCOMPILE("1"),
    /** 计划调整汇总 */
    CHANGEPLAN("2");

    private final String number;

    SumPlanSumType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
