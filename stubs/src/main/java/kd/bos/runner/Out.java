// Stand-in for the host platform's client channel (kd.bos): every event and every view output becomes one printed line.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.List;

public class Out {

    private static final List<String> LINES = new ArrayList<>();

    public static void line(String text) {
        LINES.add(text);
        System.out.println(text);
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void clear() {
        LINES.clear();
    }
}
