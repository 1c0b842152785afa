/*
 * Gives coded enums a getNumber, and a shared lookup that scans the constants of any enum class
 * implementing this.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 以编码标识的类型枚举。
 */
public interface ITypeEnum {

    /**
     * @return 编码
     */
    String getNumber();

    /**
     * 按编码查找枚举常量。
     *
     * @param number 编码
     * @param clazz  枚举类型
     * @return 编码相同的常量，未找到（或编码为空）时返回 null
     */
    static <T extends ITypeEnum> T getByNumber(String number, Class<T> clazz) {
        if (number == null || clazz == null) {
            return null;
        }
        T[] constants = clazz.getEnumConstants();
        // getEnumConstants returns null when the class is not an enum.
        if (constants == null) {
            return null;
        }
        for (T constant : constants) {
            // The first constant in declaration order with an equal code wins.
            if (number.equals(constant.getNumber())) {
                return constant;
            }
        }
        return null;
    }
}
