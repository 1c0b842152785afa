/*
 * Lists how subordinate limits are checked during summing, each by its stored code, with a lookup
 * from code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 汇总参数中的下级额度校验方式，编码同 SummaryConfigCheckSubLimitEnum。
 */
public enum CheckSubLimitType {

    /** 仅汇总审核 */
    ONLY_SUM_AUDIT("1"),
    /** 汇总并校验主表额度 */
    SUM_AND_CHECK_MAIN_LIMIT("2");

    private final String number;

    CheckSubLimitType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static CheckSubLimitType getByNumber(String number) {
        for (CheckSubLimitType type : values()) {
            // Exact match on the code; an unknown or null code gives null.
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
