/*
 * Carries the settings of a batch generation of period members as a plain serializable bean:
 * twenty boolean flags, a WeekEnum start node, a model string and a report type id, each read and
 * written through its own getter and setter. No method here checks or combines values. Whatever
 * the caller sets is carried as is, and any consistency between the flags rests on the code that
 * fills the bean.
 */
package kd.tmc.fpm.formplugin.period;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.WeekEnum;

/**
 * What a batch generation of period members creates: the period levels ("has…") and which level is the parent of
 * which ("…In…", the first level named holds the second), for one report type of one system.
 */
public class PeriodParamInfo implements Serializable {

    /**
     * Every flag is a primitive boolean and so starts false; an instance built without setter
     * calls has no level and no parent link switched on.
     */
    private boolean hasYear;
    private boolean hasHalfYear;
    private boolean hasQuarter;
    private boolean hasMonth;
    private boolean hastenDay;
    private boolean hasYearWeek;
    private boolean hasMonthWeek;
    private boolean hasDay;
    /**
     * Nothing here ties an In flag to the has flags of its two levels: setting monthInDay true
     * leaves hasMonth and hasDay as they were.
     */
    private boolean yearInHYear;
    private boolean yearInQuarter;
    private boolean yearInMonth;
    private boolean halfYearInQuarter;
    private boolean halfyearinMonth;
    private boolean quarterinMonth;
    private boolean monthInTenday;
    private boolean monthInMonthWeek;
    private boolean monthInDay;
    private boolean tenDayInDay;
    private boolean yearWeekInDay;
    private boolean monthWeekInDay;
    /**
     * Unlike the flags, startNode, model and reportType are references and stay null until set;
     * reportType is a boxed Long, so code that unboxes it must handle that null.
     */
    private WeekEnum startNode;
    private String model;
    private Long reportType;

    public boolean isHasYear() {
        return hasYear;
    }

    public void setHasYear(boolean hasYear) {
        this.hasYear = hasYear;
    }

    public boolean isHasHalfYear() {
        return hasHalfYear;
    }

    public void setHasHalfYear(boolean hasHalfYear) {
        this.hasHalfYear = hasHalfYear;
    }

    public boolean isHasQuarter() {
        return hasQuarter;
    }

    public void setHasQuarter(boolean hasQuarter) {
        this.hasQuarter = hasQuarter;
    }

    public boolean isHasMonth() {
        return hasMonth;
    }

    public void setHasMonth(boolean hasMonth) {
        this.hasMonth = hasMonth;
    }

    /**
     * Accessor names copy the field spellings as written, such as isHastenDay here and
     * isHalfyearinMonth and isQuarterinMonth below, so JavaBeans-based tools see the properties
     * hastenDay, halfyearinMonth and quarterinMonth.
     */
    public boolean isHastenDay() {
        return hastenDay;
    }

    public void setHastenDay(boolean hastenDay) {
        this.hastenDay = hastenDay;
    }

    public boolean isHasYearWeek() {
        return hasYearWeek;
    }

    public void setHasYearWeek(boolean hasYearWeek) {
        this.hasYearWeek = hasYearWeek;
    }

    public boolean isHasMonthWeek() {
        return hasMonthWeek;
    }

    public void setHasMonthWeek(boolean hasMonthWeek) {
        this.hasMonthWeek = hasMonthWeek;
    }

    public boolean isHasDay() {
        return hasDay;
    }

    public void setHasDay(boolean hasDay) {
        this.hasDay = hasDay;
    }

    public boolean isYearInHYear() {
        return yearInHYear;
    }

    public void setYearInHYear(boolean yearInHYear) {
        this.yearInHYear = yearInHYear;
    }

    public boolean isYearInQuarter() {
        return yearInQuarter;
    }

    public void setYearInQuarter(boolean yearInQuarter) {
        this.yearInQuarter = yearInQuarter;
    }

    public boolean isYearInMonth() {
        return yearInMonth;
    }

    public void setYearInMonth(boolean yearInMonth) {
        this.yearInMonth = yearInMonth;
    }

    public boolean isHalfYearInQuarter() {
        return halfYearInQuarter;
    }

    public void setHalfYearInQuarter(boolean halfYearInQuarter) {
        this.halfYearInQuarter = halfYearInQuarter;
    }

    public boolean isHalfyearinMonth() {
        return halfyearinMonth;
    }

    public void setHalfyearinMonth(boolean halfyearinMonth) {
        this.halfyearinMonth = halfyearinMonth;
    }

    public boolean isQuarterinMonth() {
        return quarterinMonth;
    }

    public void setQuarterinMonth(boolean quarterinMonth) {
        this.quarterinMonth = quarterinMonth;
    }

    public boolean isMonthInTenday() {
        return monthInTenday;
    }

    public void setMonthInTenday(boolean monthInTenday) {
        this.monthInTenday = monthInTenday;
    }

    public boolean isMonthInMonthWeek() {
        return monthInMonthWeek;
    }

    public void setMonthInMonthWeek(boolean monthInMonthWeek) {
        this.monthInMonthWeek = monthInMonthWeek;
    }

    public boolean isMonthInDay() {
        return monthInDay;
    }

    public void setMonthInDay(boolean monthInDay) {
        this.monthInDay = monthInDay;
    }

    public boolean isTenDayInDay() {
        return tenDayInDay;
    }

    public void setTenDayInDay(boolean tenDayInDay) {
        this.tenDayInDay = tenDayInDay;
    }

    public boolean isYearWeekInDay() {
        return yearWeekInDay;
    }

    public void setYearWeekInDay(boolean yearWeekInDay) {
        this.yearWeekInDay = yearWeekInDay;
    }

    public boolean isMonthWeekInDay() {
        return monthWeekInDay;
    }

    public void setMonthWeekInDay(boolean monthWeekInDay) {
        this.monthWeekInDay = monthWeekInDay;
    }

    public WeekEnum getStartNode() {
        return startNode;
    }

    /**
     * Any WeekEnum constant or null is accepted as is; no default is filled in.
     */
    public void setStartNode(WeekEnum startNode) {
        this.startNode = startNode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }
}
