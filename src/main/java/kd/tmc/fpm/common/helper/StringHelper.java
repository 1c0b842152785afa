package kd.tmc.fpm.common.helper;

/**
 * Text of a value; null gives an empty text.
 */
public class StringHelper {

    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }
}
