/*
 * Maps source bill type codes to constants; the summary plan, code "2", is the only one defined.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 执行偏差分析的来源单据类型（sourcebilltype）。
 */
public enum SourceBillType {

    /** 汇总计划 */
    SUMPLAN("2");

    private final String value;

    SourceBillType(String value) {
        this.value = value;
    }

    /**
     * @param value 类型值
     * @return 类型值对应的来源单据类型，未找到时返回 null
     */
    public static SourceBillType getStatusByVal(String value) {
        // Compares the stored value with equals, so any code other than "2", including null,
        // resolves to null.
        for (SourceBillType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
