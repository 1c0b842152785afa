// Stand-in for the host platform's LocaleString (kd.bos): a text in the current language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private String value;
    /** Texts in other languages than the current one, by language. */
    private final java.util.Map<String, String> others = new java.util.LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /** A copy of the texts of every language. */
    public static LocaleString fromMap(LocaleString source) {
        LocaleString copy = new LocaleString(source == null ? null : source.value);
        if (source != null) {
            copy.others.putAll(source.others);
        }
        return copy;
    }

    private static String current() {
        return kd.bos.lang.Lang.get().toString();
    }

    /** The text of the language. */
    public String get(String lang) {
        return current().equals(lang) ? value : others.get(lang);
    }

    public String put(String lang, String text) {
        String old = get(lang);
        if (current().equals(lang)) {
            value = text;
        } else {
            others.put(lang, text);
        }
        return old;
    }

    /** Language to text, the current language first. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        java.util.Map<String, String> all = new java.util.LinkedHashMap<>();
        if (value != null) {
            all.put(current(), value);
        }
        all.putAll(others);
        return all.entrySet();
    }
}
