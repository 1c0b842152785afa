package kd.tmc.fpm.business.domain.enums;

/**
 * 模板维度的成员范围类型。
 */
public enum TemplateDimMemScopeType {

    /** 固定成员 */
    FIXED_MEMBER,
    /** 查看时选取 */
    SELECT_WHEN_VIEWING
}
