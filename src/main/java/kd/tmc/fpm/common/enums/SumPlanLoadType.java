package kd.tmc.fpm.common.enums;

/**
 * 汇总计划表的加载方式。
 */
public enum SumPlanLoadType {

    /** 首次加载 */
    LOAD,
    /** 刷新（先保存再加载） */
    REFRESH,
    /** 切换报表（不保存，直接释放） */
    SWITCH
}
