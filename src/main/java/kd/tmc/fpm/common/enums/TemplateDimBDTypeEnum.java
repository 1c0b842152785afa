/*
 * The values are entity identifiers that say whether a template dimension row references a
 * dimension or a detail-plan field.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板维度行引用的基础资料类型（dimbdtype）。
 */
public enum TemplateDimBDTypeEnum {

    /** 维度 */
    DIM("fpm_dimension"),
    /** 明细计划字段 */
    DETAILPLAN("fpm_detailplanfields");

    private final String value;

    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
