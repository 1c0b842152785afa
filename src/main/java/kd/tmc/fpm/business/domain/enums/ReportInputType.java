/*
 * Pairs each way of filling in a subject with its string code, and turns codes back into
 * constants.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 科目填报方式（ways），编码同 WaysEnum。
 */
public enum ReportInputType {

    /** 手工录入 */
    MANUAL_INPUT("0"),
    /** 汇总项 */
    SUMMARY("1"),
    /** 公式项 */
    FORMULA("2"),
    /** 明细填报 */
    DETAIL_INPUT("3");

    private final String number;

    ReportInputType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * @param number 编码
     * @return 编码对应的填报方式，未找到时返回 null
     */
    public static ReportInputType getByNumber(String number) {
        // Scans the constants in declaration order and compares each stored code with equals, so a
        // null or unknown code such as "4" falls through to null.
        for (ReportInputType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Compares the raw code with FORMULA's "2" without looking up a constant, so a null code gives
     * false.
     */
    public static boolean isFormula(String number) {
        return FORMULA.number.equals(number);
    }
}
