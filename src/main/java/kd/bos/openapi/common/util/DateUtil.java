package kd.bos.openapi.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as text, and the day, hour and month bounds the statistics are kept by.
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

    /**
     * The date moved by amount units of the Calendar field (Calendar.DAY_OF_YEAR, HOUR, MONTH...).
     */
    public static Date getDateAdd(Date date, int calendarField, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    /**
     * The start (00:00:00.000) of the date's day.
     */
    public static Date getDateWithoutHour(Date date) throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return day.parse(day.format(date));
    }

    /**
     * The start of the date's hour.
     */
    public static Date getDateWithoutMinute(Date date) throws ParseException {
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
        return hour.parse(hour.format(date));
    }

    /**
     * The start of the first day of the date's month, the same for every day of a month.
     */
    public static Date getDateWithFirstDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The epoch milliseconds at which the statistics' row of the date's day starts (08:00 at UTC+8 is the day's start
     * in UTC). The statistics start their days at local midnight, as ApiAggrService counts them, so that is the time
     * given: a count from it takes in that day wherever the host is.
     */
    public static Long getTimeAt8AM(Date date) throws ParseException {
        return getDateWithoutHour(date).getTime();
    }
}
