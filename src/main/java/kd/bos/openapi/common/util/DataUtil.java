package kd.bos.openapi.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Null-safe conversions of loosely typed values, and texts of exceptions for showing.
 */
public class DataUtil {

    private DataUtil() {
    }

    /**
     * The text of a value; null gives null.
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * The value as a long: a number, or text holding one; null, empty or other text gives 0.
     */
    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A loose yes: Boolean true, or the text "true" (any case) or "1".
     */
    public static boolean x(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * The message to show for an exception: its own, else its causes', else its class name.
     */
    public static String getMessage(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (StringUtil.isNotEmpty(t.getMessage())) {
                return t.getMessage();
            }
        }
        return e == null ? null : e.getClass().getName();
    }

    /**
     * The exception with its stack trace, as text.
     */
    public static String toString(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
