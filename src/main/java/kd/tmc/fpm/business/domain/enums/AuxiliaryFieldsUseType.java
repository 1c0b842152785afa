package kd.tmc.fpm.business.domain.enums;

/**
 * 辅助列字段用途。
 */
public enum AuxiliaryFieldsUseType {

    /** 执行偏差分析 */
    EXEC_DEVIATION_ANALYSIS
}
