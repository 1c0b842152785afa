package kd.tmc.fpm.common.enums;

/**
 * 报表单元格所属的维度区域。
 */
public enum CellDimTypeEnum {

    /** 数据区单元格 */
    DATADIMS,
    /** 列维度单元格 */
    COLDIMS
}
