package kd.tmc.fpm.business.domain.enums;

/**
 * 明细维度的数据类型。
 */
public enum DetailDataType {

    /** 基础资料 */
    BASEDATA,
    /** 金额 */
    AMOUNT
}
