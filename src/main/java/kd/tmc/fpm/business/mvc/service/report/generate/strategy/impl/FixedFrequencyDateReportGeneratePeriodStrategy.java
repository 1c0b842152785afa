/*
 * Computes a filing date from a period's start date. It takes the start's month, or the month
 * before for LAST_MONTH, and picks the given day in it, clamped to the month's length. The result
 * is at midnight or at a given time, and both conversions use the system default time zone.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.YearMonth;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;

/**
 * 固定频率填报的期间日期策略：期间的申报起止日按期间开始月（当月）或其上月（上月）的第几日确定
 */
public class FixedFrequencyDateReportGeneratePeriodStrategy {

    /**
     * 按月份类型和日取日期
     */
    public static class CalendarDate {

        /**
         * @param periodStartDate 期间开始日期
         * @param type            上月或当月
         * @param dayOfMonth      日，超过当月天数时取月末
         * @return 该日零点
         */
        public Date getDate(Date periodStartDate, FixedFrequencyType type, int dayOfMonth) {
            // Delegates to the timed overload with midnight.
            return getDate(periodStartDate, type, dayOfMonth, LocalTime.MIDNIGHT);
        }

        /**
         * @return 该日的指定时刻
         */
        public Date getDate(Date periodStartDate, FixedFrequencyType type, int dayOfMonth, LocalTime time) {
            LocalDate start = periodStartDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            YearMonth month = YearMonth.from(start);
            // Any type other than LAST_MONTH uses the start's own month.
            if (type == FixedFrequencyType.LAST_MONTH) {
                month = month.minusMonths(1);
            }
            // The day is clamped to 1 through the month's length; e.g. day 31 with LAST_MONTH and
            // a start in March gives the last day of February, and day 0 gives the 1st.
            LocalDate day = month.atDay(Math.max(1, Math.min(dayOfMonth, month.lengthOfMonth())));
            return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
        }
    }
}
