/*
 * Holds template dimension levels as Integer values; only the first level, 1, is defined.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板维度的级次。
 */
public enum DimLevelEnum {

    /** 第一级 */
    ONE(1);

    private final Integer value;

    DimLevelEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
