// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-user settings (text values by key), kept in memory. */
public class UserConfigServiceHelper {

    private static final Map<Long, Map<String, String>> SETTINGS = new ConcurrentHashMap<Long, Map<String, String>>();

    private UserConfigServiceHelper() {
    }

    /** The user's setting of this key, or null. */
    public static String getSetting(long userId, String key) {
        Map<String, String> m = SETTINGS.get(userId);
        return m == null ? null : m.get(key);
    }

    /** Stores the user's setting (null removes it). */
    public static void setSetting(long userId, String key, String value) {
        Map<String, String> m = SETTINGS.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, String>());
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
    }

    /** Removes the user's setting of this key. */
    public static void clearSetting(long userId, String key) {
        Map<String, String> m = SETTINGS.get(userId);
        if (m != null) {
            m.remove(key);
        }
    }
}
