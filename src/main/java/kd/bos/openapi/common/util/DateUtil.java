package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * The date in that pattern; null gives "".
     */
    public static String convertToStr(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
