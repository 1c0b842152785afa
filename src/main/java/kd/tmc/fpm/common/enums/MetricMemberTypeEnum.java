/*
 * Maps the stored metric-type code to a base metric ("1") or a calculated metric ("2").
 */
package kd.tmc.fpm.common.enums;

/**
 * 度量成员类别（metrictype）。
 */
public enum MetricMemberTypeEnum {

    /** 基础度量 */
    BASE("1"),
    /** 计算度量 */
    ANALYSE("2");

    private final String code;

    MetricMemberTypeEnum(String code) {
        this.code = code;
    }

    /**
     * @param code 取值
     * @return 取值对应的常量，未找到时返回 null
     */
    public static MetricMemberTypeEnum getEnumByCode(String code) {
        // Unknown or null codes return null rather than defaulting to BASE.
        for (MetricMemberTypeEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
