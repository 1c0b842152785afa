package kd.tmc.fpm.common.enums;

/**
 * 发往消息队列的业务类型。
 */
public enum MQBusinessTypeEnum {

    /** 按固定频率生成计划编制单据 */
    GEN_FIXED_FREQ_REPORT
}
