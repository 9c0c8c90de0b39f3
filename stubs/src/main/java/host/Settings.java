// Stand-in host: the settings a run gives (system properties, app and system parameters), one map for all.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Settings {

    private static final Map<String, Object> VALUES = new LinkedHashMap<>();

    private Settings() {
    }

    public static synchronized void set(String key, Object value) {
        VALUES.put(key, value);
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value.toString());
        }
    }

    public static synchronized Object get(String key) {
        return VALUES.get(key);
    }

    /** A copy of all settings. */
    public static synchronized Map<String, Object> all() {
        return new LinkedHashMap<>(VALUES);
    }

    public static synchronized void clear() {
        for (String key : VALUES.keySet()) {
            System.clearProperty(key);
        }
        VALUES.clear();
    }
}
