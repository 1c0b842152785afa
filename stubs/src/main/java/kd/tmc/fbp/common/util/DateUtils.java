// Stand-in for the sibling module's date helpers (kd.tmc.fbp).
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    /** Now, to the millisecond. */
    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /** Whole days from start to end (negative when end is before start). */
    public static int getDiffDays(Date start, Date end) {
        return (int) TimeUnit.MILLISECONDS.toDays(truncate(end).getTime() - truncate(start).getTime());
    }

    public static Date getNextYear(Date date, int years) {
        return addYears(date, years);
    }

    public static Date getLastYear(Date date, int years) {
        return addYears(date, -years);
    }

    public static Date getFirstYearDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    public static Date getLastYearDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    private static Date addYears(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    private static Date truncate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
