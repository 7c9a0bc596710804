// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formatting and parsing of the HR base. */
public final class HRDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private HRDateTimeUtils() {
    }

    /** Formats with a SimpleDateFormat pattern; a null date gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses yyyy-MM-dd text. */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, DATE_PATTERN);
    }

    /** Parses text with a SimpleDateFormat pattern, strictly (a 13th month fails). */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }
}
