// Stand-in for the host platform's language (kd.bos): the runner's user works in simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.SIMPLIFIED_CHINESE;
    }
}
