// Stand-in for the host platform's resource manager (kd.bos): gives back the text as written, with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text as written, with the arguments filled in when there are any. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
