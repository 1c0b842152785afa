/*
 * Lists where a dimension sits in a template (page, row or column) by stored code, with one test
 * per location and a lookup from code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度在模板中的位置。
 */
public enum DimLocation {

    /** 页面维 */
    PAGE("page"),
    /** 行维 */
    ROW("row"),
    /** 列维 */
    COL("col");

    private final String number;

    DimLocation(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean inPage() {
        return this == PAGE;
    }

    public boolean inRow() {
        return this == ROW;
    }

    public boolean inCol() {
        return this == COL;
    }

    /**
     * @param number 编码
     * @return 编码对应的位置，未找到时返回 null
     */
    public static DimLocation getByNumber(String number) {
        for (DimLocation location : values()) {
            // Codes are lower-case and matched case-sensitively, so "Row" is not found and gives
            // null.
            if (location.number.equals(number)) {
                return location;
            }
        }
        return null;
    }
}
