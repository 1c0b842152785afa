package kd.tmc.fpm.common.enums;

/**
 * 维度成员来源（memberfrom 存放常量名）。
 */
public enum DimMemberFromEnum {

    /** 来自基础资料 */
    BASE_INFO
}
