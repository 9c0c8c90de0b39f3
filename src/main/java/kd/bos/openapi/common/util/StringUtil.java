package kd.bos.openapi.common.util;

/**
 * Null-safe string checks.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The text of a value cut to at most max characters; null gives "".
     */
    public static String substring(Object value, int max) {
        String s = value == null ? "" : value.toString();
        return s.length() > max ? s.substring(0, max) : s;
    }
}
