package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

/**
 * Value conversions shared by the report pages.
 */
public class CommonUtils {

    /** The value as an amount: numbers and numeric text convert, null or blank text gives zero. */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim().replace(",", "");
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
