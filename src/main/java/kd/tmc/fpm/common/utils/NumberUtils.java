package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

/**
 * Null-safe number comparisons: a null amount counts as zero.
 */
public class NumberUtils {

    public static boolean greaterEqualsThan(BigDecimal a, BigDecimal b) {
        return nvl(a).compareTo(nvl(b)) >= 0;
    }

    public static boolean lessEqualsThan(BigDecimal a, BigDecimal b) {
        return nvl(a).compareTo(nvl(b)) <= 0;
    }

    public static boolean greaterThan(int a, int b) {
        return a > b;
    }

    public static boolean equalsZero(Long value) {
        return value == null || value == 0L;
    }

    /**
     * Whether the text is a plain decimal number, e.g. "12", "-3" or "1.5".
     */
    public static boolean isNumber(String text) {
        return text != null && text.trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static boolean equalsZero(int value) {
        return value == 0;
    }

    public static boolean equals(int a, int b) {
        return a == b;
    }

    public static boolean greaterEqualsThan(int a, int b) {
        return a >= b;
    }

    public static boolean lessEqualsThan(int a, int b) {
        return a <= b;
    }

    /** Whether both are null or the same number. */
    public static boolean equals(Long a, Long b) {
        return java.util.Objects.equals(a, b);
    }
}
