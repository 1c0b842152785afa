// Stand-in for the host platform's message string utility (kd.bos).
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
