/*
 * Gives each template use its string code through the ITypeEnum getNumber method.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板用途（templateuses），编码同 TemplateUsesEnum。
 */
public enum TemplateUseType implements ITypeEnum {

    /** 计划编制 */
    PLANING("1"),
    /** 汇总 */
    SUMMARY("2"),
    /** 分析 */
    ANALYSIS("3"),
    /** 统计 */
    STATISTIC("4");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * An identity check that is true only for SUMMARY, whose code is "2".
     */
    public boolean isSummary() {
        return this == SUMMARY;
    }
}
