package kd.tmc.fpm.common.enums;

/**
 * 树形数据选择的级联方式。
 */
public enum TreeDataSelectedCascadeType {

    /** 半级联，勾选下级时带出上级 */
    HALFCASCADE_TOPARENT
}
