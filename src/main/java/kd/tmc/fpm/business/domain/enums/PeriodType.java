/*
 * Lists period types by their periodtype code, with a lookup from code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期间类型，按周期由长到短排列。编码即期间成员的 periodtype 与编报类型的 orgreportcycle。
 */
public enum PeriodType {

    YEAR("Y"),
    HALF_YEAR("H"),
    QUARTER("Q"),
    MONTH("M"),
    /** 旬 */
    TEN_DAY("T"),
    /** 月周 */
    MONTH_WEEK("W"),
    /** 年周 */
    YEAR_WEEK("YW"),
    DAY("D");

    private final String number;

    PeriodType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * @param number 编码
     * @return 编码对应的期间类型，未找到时返回 null
     */
    public static PeriodType getByNumber(String number) {
        for (PeriodType type : values()) {
            // Matching is exact and case-sensitive: "YW" finds YEAR_WEEK and not YEAR, while "m"
            // gives null, as does null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
