// Stand-in for the platform: a system property, else the environment variable of that name.
package kd.bos.util;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String v = System.getProperty(key);
        return v != null ? v : System.getenv(key);
    }
}
