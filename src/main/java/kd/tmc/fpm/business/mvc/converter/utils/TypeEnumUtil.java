/*
 * Maps a business enum to its form field code. It checks the coded-enum interface first, then the
 * member scope type, and otherwise uses the constant's name.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;

/**
 * 业务枚举转界面字段的编码。
 */
public class TypeEnumUtil {

    private TypeEnumUtil() {
    }

    /**
     * @return 枚举的编码，枚举为null时为null
     */
    public static String getNumberOrDefault(Enum<?> type) {
        if (type == null) {
            return null;
        }
        if (type instanceof ITypeEnum) {
            return ((ITypeEnum) type).getNumber();
        }
        if (type instanceof TemplateDimMemScopeType) {
            // 成员范围与界面下拉项同名
            return DimensionMemberScopeEnum.valueOf(type.name()).getValue();
        }
        return type.name();
    }
}
