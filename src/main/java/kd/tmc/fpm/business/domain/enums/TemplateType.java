/*
 * Maps both template types to their codes and turns codes back, with checks on both a constant and
 * a raw code for a detail template.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板类型。常量名、编码与 TemplateTypeEnum 一致。
 */
public enum TemplateType {

    /** 固定表 */
    FIXED("1"),
    /** 明细表 */
    DETAIL("2");

    private final String number;

    TemplateType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * An identity check on this constant; it is true only for FIXED, code "1".
     */
    public boolean isFixed() {
        return this == FIXED;
    }

    public boolean isDetail() {
        return this == DETAIL;
    }

    /**
     * @param number 编码
     * @return 编码对应的模板类型，未找到时返回 null
     */
    public static TemplateType getByNumber(String number) {
        for (TemplateType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Compares the raw code with DETAIL's "2" without looking up a constant, so isDetail("2") is
     * true and a null or unknown code is false, the same as getByNumber(code) == DETAIL.
     */
    public static boolean isDetail(String number) {
        return DETAIL.number.equals(number);
    }
}
