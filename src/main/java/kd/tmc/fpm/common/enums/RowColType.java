/*
 * Maps where a dimension sits in a template layout (page, row or column) to its stored lowercase
 * value.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板布局中维度的位置（layoutentry.dimtype）。常量名与 DimLocation 一致。
 */
public enum RowColType {

    /** 页面维 */
    PAGE("page"),
    /** 行维 */
    ROW("row"),
    /** 列维 */
    COL("col");

    private final String value;

    RowColType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
