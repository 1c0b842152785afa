/*
 * Maps both reference periods to their string codes and turns codes back into constants.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板编报类型中参考数据取数的期间位置（refrencepos）。
 */
public enum TemplateReferencePosType {

    /** 上期 */
    PREVIOUS_PERIOD("1"),
    /** 上年同期 */
    SAME_PERIOD_LAST_YEAR("2");

    private final String number;

    TemplateReferencePosType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * @param number 编码
     * @return 编码对应的位置，未找到时返回 null
     */
    public static TemplateReferencePosType getByNumber(String number) {
        // Scans the constants in order and compares each stored code with equals, so "2" yields
        // SAME_PERIOD_LAST_YEAR while null or an unknown code yields null.
        for (TemplateReferencePosType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
