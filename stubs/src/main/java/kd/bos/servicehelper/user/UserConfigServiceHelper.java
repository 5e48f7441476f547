/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

/** User settings, kept in memory. */
public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new HashMap<>();

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }
}
