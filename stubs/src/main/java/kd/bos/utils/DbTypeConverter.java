// Stand-in for the host platform's column value converter (kd.bos): a value in the Java type of a column.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {

    /** The value converted to the column type (java.sql.Types code); the value itself when it does not convert. */
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                case Types.INTEGER:
                    return Long.valueOf(value.toString().trim());
                default:
                    return value.toString();
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
