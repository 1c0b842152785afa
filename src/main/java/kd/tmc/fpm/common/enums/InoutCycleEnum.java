/*
 * Defines each income/expense cycle as a calendar field plus a unit count. The nested
 * InoutCycleDay uses these to step a date forward, cycle by cycle, until it passes a given current
 * date. Month-based cycles reset to the first of the month before adding months, then apply the
 * configured day, so a month-end day is not lost after a short month.
 */
package kd.tmc.fpm.common.enums;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 周期性收支计划模板的收支周期（inoutcycle）。
 */
public enum InoutCycleEnum {

    DAY("1", Calendar.DAY_OF_MONTH, 1),
    WEEK("2", Calendar.WEEK_OF_YEAR, 1),
    MONTH("3", Calendar.MONTH, 1),
    /**
     * Quarter, half-year and year reuse MONTH with 3, 6 and 12 units, so they take the month-based
     * path in next.
     */
    QUARTER("4", Calendar.MONTH, 3),
    HALF_YEAR("5", Calendar.MONTH, 6),
    YEAR("6", Calendar.MONTH, 12);

    private final String code;
    /** 推进日期时使用的日历字段 */
    private final int calendarField;
    /** 每个周期包含的日历字段单位数 */
    private final int amount;

    InoutCycleEnum(String code, int calendarField, int amount) {
        this.code = code;
        this.calendarField = calendarField;
        this.amount = amount;
    }

    /**
     * @param code 编码
     * @return 编码对应的周期，未找到时返回 null
     */
    public static InoutCycleEnum getByCode(String code) {
        for (InoutCycleEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 按收支周期、重复间隔与首次预计日的“日”推算下一次预计日期。
     */
    public static class InoutCycleDay {

        private final InoutCycleEnum cycle;
        /** 首次预计日期的日（1-31），按月推进的周期落在该日，月份天数不足时取月末 */
        private final int day;
        /** 每隔几个周期发生一次，小于 1 时按 1 处理 */
        private final int repeatCount;

        public InoutCycleDay(InoutCycleEnum cycle, int day, int repeatCount) {
            this.cycle = cycle;
            this.day = day;
            // Values below 1 become 1 so that each step moves forward and the loop in
            // getExpectDate can pass the current date.
            this.repeatCount = Math.max(repeatCount, 1);
        }

        /**
         * 从 base 起按周期向后推进，返回第一个晚于 currentDateRef 所指日期的预计日期。
         *
         * @param base           推算基准日期（上一次预计日期）
         * @param currentDateRef 当前日期，结果必须晚于它；值为 null 时只推进一个周期
         * @param calendar       推算使用的日历，调用后其时间为返回的日期
         * @return 下一次预计日期
         */
        public Date getExpectDate(Date base, AtomicReference<Date> currentDateRef, Calendar calendar) {
            if (cycle == null) {
                throw new IllegalStateException("inout cycle is not set");
            }
            Date current = currentDateRef == null ? null : currentDateRef.get();
            calendar.setTime(base);
            // A do-while adds at least one cycle even when base is already after current.
            do {
                next(calendar);
            } while (current != null && !calendar.getTime().after(current));
            return calendar.getTime();
        }

        private void next(Calendar calendar) {
            // For example, repeatCount 2 on QUARTER gives a step of 3 * 2 = 6 months.
            int step = cycle.amount * repeatCount;
            if (cycle.calendarField != Calendar.MONTH) {
                // Day and week cycles add directly and keep the base's day of month; the
                // configured day is not used for them.
                calendar.add(cycle.calendarField, step);
                return;
            }
            // Moving to day 1 first means the configured day, not the previous result's clamped
            // day, is applied after adding months.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, step);
            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // For example, with day 31 on a monthly cycle from 31 January, one step gives 28
            // February (29 in a leap year) and the next gives 31 March.
            calendar.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, maxDay)));
        }
    }
}
