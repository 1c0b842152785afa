package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

/**
 * Value conversions shared by the report pages.
 */
public class CommonUtils {

    /** The value as an amount: numbers and numeric text convert; null, blank or other text gives zero. */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim().replace(",", "");
        try {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
