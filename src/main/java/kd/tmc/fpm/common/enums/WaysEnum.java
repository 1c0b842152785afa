/*
 * Pairs a subject's stored fill-in methods with names; two helpers test a raw code for the formula
 * and summary methods.
 */
package kd.tmc.fpm.common.enums;

/**
 * 科目的填报方式（ways）。
 */
public enum WaysEnum {

    MANUAL_INPUT("0", "手工录入"),
    SUMMARY_ITEM("1", "汇总项"),
    FORMULA_TERM("2", "公式项"),
    DETAILED_REPORT("3", "明细填报");

    private final String value;
    private final String name;

    WaysEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isFormulaTerm(String value) {
        // Compares from the constant's side, so null returns false; for example,
        // isFormulaTerm("2") is true and isFormulaTerm("1") is false.
        return FORMULA_TERM.value.equals(value);
    }

    public static boolean isSummaryItem(String value) {
        return SUMMARY_ITEM.value.equals(value);
    }
}
