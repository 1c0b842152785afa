/*
 * Maps a subject's opening or closing marker to stored codes; isBegin tests a raw code and returns
 * false for null or for any other code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 科目的期初/期末标识（beginorendmark）。
 */
public enum BeginOrEndMarkEnum {

    /** 期初 */
    BEGIN_PERIOD("1"),
    /** 期末 */
    END_TERM("2");

    private final String value;

    BeginOrEndMarkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBegin(String value) {
        return BEGIN_PERIOD.value.equals(value);
    }
}
