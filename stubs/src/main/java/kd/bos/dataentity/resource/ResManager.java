// Stand-in for the host platform's resource manager (kd.bos): gives back the text as written.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
