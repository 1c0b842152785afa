/*
 * Maps a template's smart value-fetch setting: fill the plan amount ("1") or only update reference
 * values ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板的智能取值设置（smartgetvalset）。
 */
public enum TemplateSmartGetValSetEnum {

    /** 填充计划金额 */
    FILLPLANAMT("1"),
    /** 仅更新参考值 */
    REFERENCEVAL("2");

    private final String value;

    TemplateSmartGetValSetEnum(String value) {
        this.value = value;
    }

    /**
     * @param value 取值
     * @return 取值对应的常量，未找到时返回 null
     */
    public static TemplateSmartGetValSetEnum get(String value) {
        for (TemplateSmartGetValSetEnum item : values()) {
            // Unknown or null settings return null, so callers must handle the unset case
            // themselves.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
