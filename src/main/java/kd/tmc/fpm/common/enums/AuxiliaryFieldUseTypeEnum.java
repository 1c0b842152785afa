/*
 * Holds the stored usetype code of an auxiliary column field; only execution-deviation analysis,
 * code "1", is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 辅助列字段用途（usetype）。
 */
public enum AuxiliaryFieldUseTypeEnum {

    /** 执行偏差分析 */
    EXEC_DEVIATION_ANALYSIS("1");

    private final String value;

    AuxiliaryFieldUseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
