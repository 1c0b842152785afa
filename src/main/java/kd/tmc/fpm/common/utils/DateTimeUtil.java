/*
 * Date helpers that use the JVM's default time zone and locale calendar.
 */
package kd.tmc.fpm.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateTimeUtil {

    /**
     * @return 当天零点
     */
    public static Date getCurrentDate() {
        // The calendar starts at the current instant in the default time zone. Clearing hour,
        // minute, second and millisecond leaves midnight of that same local day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        // A new formatter is built on each call, so no formatter state is shared between threads.
        // A null date gives null rather than an exception.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
