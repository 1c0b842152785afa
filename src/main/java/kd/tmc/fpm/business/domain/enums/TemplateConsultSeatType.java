/*
 * Gives both positions of reference data their string codes through the ITypeEnum getNumber
 * method: "1" before the plan amount and "2" after it.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板编报类型中参考数据的位置（consultseat）。
 */
public enum TemplateConsultSeatType implements ITypeEnum {

    /** 计划数之前 */
    BEFORE("1"),
    /** 计划数之后 */
    AFTER("2");

    private final String number;

    TemplateConsultSeatType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
