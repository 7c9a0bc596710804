// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Multi-language text: a map of locale id (e.g. "zh_CN") to text. The current locale of the stand-in is
 * {@link #getCurrentLocale()} ("zh_CN" unless changed by the host).
 */
public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** Locale id used by {@link #getLocaleValue()} and the one-argument constructor. */
    private static volatile String currentLocale = "zh_CN";

    public LocaleString() {
    }

    /** Text in the current locale. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String locale, String value) {
        setItem(locale, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }

    public static void setCurrentLocale(String locale) {
        currentLocale = locale;
    }

    /** Text in the current locale; falls back to zh_CN, then to any non-empty text. */
    public String getLocaleValue() {
        String v = get(currentLocale);
        if (v == null || v.isEmpty()) {
            v = get("zh_CN");
        }
        if (v == null || v.isEmpty()) {
            for (String s : values()) {
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLocale, value);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
