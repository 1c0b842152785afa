// Stand-in for the host platform's ORM string utility (kd.bos).
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
