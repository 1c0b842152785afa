/*
 * Pairs stored template-use codes with names: planning "1", summary "2", analysis "3" and
 * statistics "4".
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板用途（templateuses）。
 */
public enum TemplateUsesEnum {

    PLANING("1", "计划编制"),
    SUMMARY("2", "汇总"),
    ANALYSIS("3", "分析"),
    STATISTIC("4", "统计");

    private final String value;
    private final String name;

    TemplateUsesEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
