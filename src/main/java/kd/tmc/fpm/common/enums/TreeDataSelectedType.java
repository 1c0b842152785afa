package kd.tmc.fpm.common.enums;

/**
 * 树形数据选择的结构方式。
 */
public enum TreeDataSelectedType {

    /** 默认，各层级数据均可选 */
    DEFAULT,
    /** 按源数据层级设置上级 */
    SETPARENT,
    /** 不按树形结构 */
    NOTREESTRU
}
