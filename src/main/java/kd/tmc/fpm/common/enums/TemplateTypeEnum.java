/*
 * Pairs template type codes with display names: a fixed table is "1" and a detail table is "2".
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板类型（templatetype）。常量名与 TemplateType 一致。
 */
public enum TemplateTypeEnum {

    FIXED("1", "固定表"),
    DETAIL("2", "明细表");

    private final String value;
    private final String name;

    TemplateTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * @param value 取值
     * @return 取值对应的常量，未找到时返回 null
     */
    public static TemplateTypeEnum get(String value) {
        for (TemplateTypeEnum item : values()) {
            // Matches by stored code, not by constant name; for example, get("2") gives DETAIL
            // while get("DETAIL") gives null.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
