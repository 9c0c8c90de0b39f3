// Stand-in for the platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text after the first separator; "" when it is absent. */
    public static String substringAfter(String s, String separator) {
        if (isEmpty(s) || separator == null) {
            return s;
        }
        int i = s.indexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }

    /** The text between the first open and the next close after it; null when either is absent. */
    public static String substringBetween(String s, String open, String close) {
        if (s == null || open == null || close == null) {
            return null;
        }
        int start = s.indexOf(open);
        if (start < 0) {
            return null;
        }
        int end = s.indexOf(close, start + open.length());
        return end < 0 ? null : s.substring(start + open.length(), end);
    }

    /** The text before the first separator; the whole text when it is absent. */
    public static String substringBefore(String s, String separator) {
        if (isEmpty(s) || separator == null) {
            return s;
        }
        int i = s.indexOf(separator);
        return i < 0 ? s : s.substring(0, i);
    }
}
