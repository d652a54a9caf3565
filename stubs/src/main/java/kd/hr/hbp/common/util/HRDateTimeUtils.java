/*
 * JDK date helpers in the system default zone, with a new SimpleDateFormat per call.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Stand-in for the HR base platform: date helpers. */
public class HRDateTimeUtils {
    /** The date at 00:00 (null stays null). */
    public static Date truncateDate(Date date) {
        return date == null ? null : Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getNowDate() {
        return new Date();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
