// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the salary/insurance base.
 */
public final class SITDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private SITDateTimeUtils() {
    }

    /** Formats a date with a SimpleDateFormat pattern; null gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Formats a date as yyyy-MM-dd; null gives null. */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /** Parses text with a SimpleDateFormat pattern (strictly: "2023-13-01" fails). */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** The date moved by the given number of days (negative moves back); null gives null. */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /** Today at 00:00:00.000. */
    public static Date getTodayDateWithoutTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Time elapsed from start until now, as HH:mm:ss. */
    public static String getConsumeTime(Date start) {
        return getConsumeTime(start, new Date());
    }

    /**
     * Time elapsed from start to end as HH:mm:ss (hours may exceed 24); a null start gives
     * "00:00:00", a null end means now.
     */
    public static String getConsumeTime(Date start, Date end) {
        if (start == null) {
            return "00:00:00";
        }
        long endMillis = end == null ? System.currentTimeMillis() : end.getTime();
        long seconds = Math.max(0L, (endMillis - start.getTime()) / 1000L);
        return String.format("%02d:%02d:%02d", seconds / 3600L, (seconds % 3600L) / 60L, seconds % 60L);
    }
}
