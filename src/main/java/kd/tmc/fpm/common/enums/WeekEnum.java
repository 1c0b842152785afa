/*
 * Maps the week-start codes used when generating periods, Monday "1" through Sunday "7", to
 * constants.
 */
package kd.tmc.fpm.common.enums;

/**
 * 星期（期间批量生成的周起始日 startnode）。
 */
public enum WeekEnum {

    MONDAY("1"),
    TUESDAY("2"),
    WEDNESDAY("3"),
    THURSDAY("4"),
    FRIDAY("5"),
    SATURDAY("6"),
    SUNDAY("7");

    private final String code;

    WeekEnum(String code) {
        this.code = code;
    }

    /**
     * @param code 编码
     * @return 编码对应的星期，未找到时返回 null
     */
    public static WeekEnum getWeekEnumByCode(String code) {
        for (WeekEnum item : values()) {
            // Codes outside "1" to "7", or null, return null.
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
