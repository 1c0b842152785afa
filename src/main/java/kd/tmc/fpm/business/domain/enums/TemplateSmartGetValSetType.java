/*
 * Maps both smart-value settings to their string codes and turns codes back into constants.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板的智能取值设置（smartgetvalset），编码同 TemplateSmartGetValSetEnum。
 */
public enum TemplateSmartGetValSetType {

    /** 填充计划金额 */
    FILLPLANAMT("1"),
    /** 仅更新参考值 */
    REFERENCEVAL("2");

    private final String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * @param number 编码
     * @return 编码对应的设置，未找到时返回 null
     */
    public static TemplateSmartGetValSetType getByNumber(String number) {
        // Compares each stored code with equals, so "1" yields FILLPLANAMT while null or any
        // unlisted code yields null.
        for (TemplateSmartGetValSetType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        return null;
    }
}
