/*
 * Holds the stored codes that say whether a detail template column is a main dimension ("1") or a
 * detail dimension ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 明细模板列维度的类别（coldimtype）。
 */
public enum DetailTemplateColDimTypeEnum {

    /** 主维度 */
    MAIN("1"),
    /** 明细维度 */
    DETAIL("2");

    private final String value;

    DetailTemplateColDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
