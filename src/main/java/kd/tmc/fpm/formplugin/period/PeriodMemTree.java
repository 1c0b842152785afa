/*
 * Generates calendar-year period members for one system and report type, then saves them in one
 * batch. createTree loads the system, the report type and the optional dimension, and asks
 * getLevels which period levels to build; only the first two levels are used. For each year not
 * yet present it lists the periods of both levels through getPeriods and addWeeks, and places each
 * child under the top period where the child starts. setDimension must be called before createTree
 * for the members to carry a dimension; if it is not, they get a null dimension.
 */
package kd.tmc.fpm.formplugin.period;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.WeekEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds the period members (fpm_member, dimension type Period) of whole fiscal years for one report type: the top
 * level of the periods the parameters name, and under each top period the periods of the child level it contains.
 */
public class PeriodMemTree {

    /**
     * The ideographic comma joins the created and skipped year lists for display.
     */
    private static final String NAME_SEPARATOR = "、";

    private final PeriodParamInfo paramInfo;

    /**
     * The dimension id that is written onto every member. It stays null unless setDimension is
     * called.
     */
    private Long dimension;

    public PeriodMemTree(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    /**
     * Creates the members of the given number of consecutive fiscal years from the start year. A year that already has
     * period members of the report type in the system is skipped.
     *
     * @return the created years (left) and the skipped years (right), each joined by "、"
     */
    public Pair<String, String> createTree(int startYear, int years) {
        Long modelId = Long.valueOf(paramInfo.getModel());
        DynamicObject system = BusinessDataServiceHelper.loadSingle(modelId, "fpm_bodysysmanage");
        DynamicObject reportType = BusinessDataServiceHelper.loadSingle(paramInfo.getReportType(), "fpm_orgreporttype");
        // With no dimension set, the members' dimension field is left null.
        DynamicObject dimensionObj = dimension == null ? null : BusinessDataServiceHelper.loadSingle(dimension, "fpm_dimension");
        // Only levels.get(0) and levels.get(1) are used below. For example, if quarter and month
        // are asked for, quarters become the tops and months their children, and any finer levels
        // are ignored. An empty level list would fail at levels.get(0).
        List<PeriodType> levels = getLevels();
        List<String> created = new ArrayList<>(years);
        List<String> skipped = new ArrayList<>(years);
        List<DynamicObject> members = new ArrayList<>(16);
        // For example, startYear S and years 3 cover S, S+1 and S+2. A years value of zero or less
        // creates nothing and returns two empty strings.
        for (int year = startYear; year < startYear + years; year++) {
            QFilter existFilter = new QFilter("bodysystem", "=", modelId)
                    .and("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                    .and("reporttype", "=", paramInfo.getReportType())
                    .and("year", "=", year);
            // A year counts as existing if any period member of this system and report type has
            // that year, even a partial set, so the whole year is skipped.
            if (QueryServiceHelper.exists("fpm_member", existFilter.toArray())) {
                skipped.add(String.valueOf(year));
                continue;
            }
            // Member numbers start with the report type number, then "_" and the year. Months in
            // report type RT thus get numbers like RT_<year>M03. When the report type cannot be
            // loaded, its raw id is used in its place.
            String prefix = (reportType == null ? String.valueOf(paramInfo.getReportType()) : reportType.getString("number")) + "_" + year;
            List<Period> tops = getPeriods(levels.get(0), year);
            // With a single level, every top period becomes a leaf with no children.
            List<Period> children = levels.size() > 1 ? getPeriods(levels.get(1), year) : new ArrayList<>(0);
            for (Period top : tops) {
                DynamicObject topMember = newMember(top, year, prefix, null, system, reportType, dimensionObj);
                members.add(topMember);
                boolean leaf = true;
                for (Period child : children) {
                    // A child belongs to the top period whose start-to-end range, ends included,
                    // holds the child's start date. A child that starts inside but ends after that
                    // range, such as a week crossing a quarter boundary, still sits only under the
                    // top where it starts.
                    if (!child.start.isBefore(top.start) && !child.start.isAfter(top.end)) {
                        members.add(newMember(child, year, prefix, topMember, system, reportType, dimensionObj));
                        leaf = false;
                    }
                }
                // newMember marks every member as a leaf, so a top member is switched to non-leaf
                // only when at least one child was placed under it.
                topMember.set("isleaf", leaf);
            }
            created.add(String.valueOf(year));
        }
        if (!members.isEmpty()) {
            // Ids are generated in one batch for all years and assigned before saving. Because
            // each child holds the same parent object, the parent's new id is the one saved in the
            // child's parent field.
            long[] ids = DB.genLongIds("t_fpm_member", members.size());
            for (int i = 0; i < members.size(); i++) {
                members.get(i).set("id", ids[i]);
            }
            // All created years are saved in one call at the end. Years that were only checked, or
            // skipped, write nothing.
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        }
        return Pair.of(String.join(NAME_SEPARATOR, created), String.join(NAME_SEPARATOR, skipped));
    }

    /**
     * The levels to create, coarsest first: a level is created when it is asked for or is the parent of one.
     */
    private List<PeriodType> getLevels() {
        PeriodParamInfo p = paramInfo;
        List<PeriodType> levels = new ArrayList<>(2);
        // A level is added when it is requested itself or when a flag pairs it with a finer level.
        // For example, asking only for the month level under a quarter adds both QUARTER and
        // MONTH. The fixed order of these calls keeps the list coarsest first.
        addIf(levels, PeriodType.YEAR, p.isHasYear() || p.isYearInHYear() || p.isYearInQuarter() || p.isYearInMonth());
        addIf(levels, PeriodType.HALF_YEAR, p.isHasHalfYear() || p.isHalfYearInQuarter() || p.isHalfyearinMonth());
        addIf(levels, PeriodType.QUARTER, p.isHasQuarter() || p.isQuarterinMonth());
        addIf(levels, PeriodType.MONTH, p.isHasMonth() || p.isMonthInTenday() || p.isMonthInMonthWeek() || p.isMonthInDay());
        addIf(levels, PeriodType.TEN_DAY, p.isHastenDay() || p.isTenDayInDay());
        addIf(levels, PeriodType.YEAR_WEEK, p.isHasYearWeek() || p.isYearWeekInDay());
        addIf(levels, PeriodType.MONTH_WEEK, p.isHasMonthWeek() || p.isMonthWeekInDay());
        addIf(levels, PeriodType.DAY, p.isHasDay());
        return levels;
    }

    private static void addIf(List<PeriodType> levels, PeriodType type, boolean wanted) {
        if (wanted) {
            levels.add(type);
        }
    }

    /**
     * The periods of one level in a fiscal year (the calendar year), in date order.
     */
    private List<Period> getPeriods(PeriodType type, int year) {
        // Each period is built from the first day of the year; the years here are calendar years.
        List<Period> periods = new ArrayList<>(12);
        LocalDate first = LocalDate.of(year, 1, 1);
        switch (type) {
            case YEAR:
                periods.add(new Period(type, first, first.withMonth(12).withDayOfMonth(31), "", "年"));
                break;
            case HALF_YEAR:
                periods.add(new Period(type, first, first.withMonth(6).withDayOfMonth(30), "H1", "年上半年"));
                periods.add(new Period(type, first.withMonth(7), first.withMonth(12).withDayOfMonth(31), "H2", "年下半年"));
                break;
            case QUARTER:
                for (int q = 1; q <= 4; q++) {
                    // Quarter q starts in month q*3-2 and ends the day before three months later.
                    // For example, q=2 starts in April and ends on the last day of June, coded Q2.
                    LocalDate start = first.withMonth(q * 3 - 2);
                    periods.add(new Period(type, start, start.plusMonths(3).minusDays(1), "Q" + q, "年第" + q + "季度"));
                }
                break;
            case MONTH:
                for (int m = 1; m <= 12; m++) {
                    LocalDate start = first.withMonth(m);
                    periods.add(new Period(type, start, start.plusMonths(1).minusDays(1), String.format("M%02d", m), "年" + m + "月"));
                }
                break;
            case TEN_DAY:
                String[] tenDayNames = {"上旬", "中旬", "下旬"};
                for (int m = 1; m <= 12; m++) {
                    LocalDate start = first.withMonth(m);
                    for (int t = 0; t < 3; t++) {
                        // The first two ten-day periods end on days 10 and 20. The third runs from
                        // day 21 to the day before the next month begins, so it has 8 to 11 days
                        // depending on the month.
                        LocalDate end = t < 2 ? start.withDayOfMonth(t * 10 + 10) : start.plusMonths(1).withDayOfMonth(1).minusDays(1);
                        periods.add(new Period(type, start.withDayOfMonth(t * 10 + 1), end, String.format("M%02dT%d", m, t + 1),
                                "年" + m + "月" + tenDayNames[t]));
                    }
                }
                break;
            case YEAR_WEEK:
                addWeeks(periods, type, first, first.withMonth(12).withDayOfMonth(31), "W", "年第");
                break;
            case MONTH_WEEK:
                for (int m = 1; m <= 12; m++) {
                    LocalDate start = first.withMonth(m);
                    addWeeks(periods, type, start, start.plusMonths(1).minusDays(1), String.format("M%02dW", m), "年" + m + "月第");
                }
                break;
            default:
                // The default branch emits one period per day until the year changes, so a leap
                // year yields 366 days coded as Dmmdd.
                for (LocalDate day = first; day.getYear() == year; day = day.plusDays(1)) {
                    periods.add(new Period(type, day, day, String.format("D%02d%02d", day.getMonthValue(), day.getDayOfMonth()),
                            "年" + day.getMonthValue() + "月" + day.getDayOfMonth() + "日"));
                }
                break;
        }
        return periods;
    }

    /**
     * Weeks between two dates: a week begins on the start day of the week (Monday unless another is given), the first
     * and last weeks are cut at the bounds.
     */
    private void addWeeks(List<Period> periods, PeriodType type, LocalDate from, LocalDate to, String code, String name) {
        WeekEnum startNode = paramInfo.getStartNode() == null ? WeekEnum.MONDAY : paramInfo.getStartNode();
        // The WeekEnum constant is mapped to a weekday by its position: the first constant becomes
        // Monday, the second Tuesday, and so on.
        DayOfWeek firstDay = DayOfWeek.of(startNode.ordinal() + 1);
        LocalDate start = from;
        for (int week = 1; !start.isAfter(to); week++) {
            // The week's end is found by moving forward to the next occurrence of the start
            // weekday, or to one day past the upper bound, and then stepping back a day. For
            // example, with Monday as the start weekday and a range that begins on a Wednesday,
            // the first week runs from that Wednesday to Sunday, and the last week ends exactly on
            // the bound.
            LocalDate end = start.plusDays(1);
            while (!end.isAfter(to) && end.getDayOfWeek() != firstDay) {
                end = end.plusDays(1);
            }
            end = end.minusDays(1);
            // Year weeks get two-digit numbers such as W05. Month weeks use the bare number after
            // the month prefix, such as M03W2.
            String weekCode = PeriodType.YEAR_WEEK == type ? String.format("%02d", week) : String.valueOf(week);
            periods.add(new Period(type, start, end, code + weekCode, name + week + "周"));
            start = end.plusDays(1);
        }
    }

    private DynamicObject newMember(Period period, int year, String prefix, DynamicObject parent, DynamicObject system,
                                    DynamicObject reportType, DynamicObject dimensionObj) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
        String number = prefix + period.code;
        String name = year + period.name;
        member.set("number", number);
        member.set("name", name);
        member.set("fullname", name);
        // The long number chains the parent's long number and the member's own number with "!".
        // This works only because the top member is built, and its long number set, before any of
        // its children.
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        // Only two levels are ever produced: top periods are level 1 and their children are level
        // 2.
        member.set("level", parent == null ? 1 : 2);
        member.set("isleaf", true);
        if (parent != null) {
            member.set("parent", parent);
        }
        member.set("startdate", toDate(period.start));
        member.set("enddate", toDate(period.end));
        member.set("year", year);
        member.set("periodtype", period.type.getNumber());
        member.set("reporttype", reportType);
        member.set("bodysystem", system);
        member.set("dimension", dimensionObj);
        member.set("dimtype", DimsionEnums.PERIOD.getNumber());
        member.set("enable", "1");
        // Members are created enabled and with status "C".
        member.set("status", "C");
        return member;
    }

    private static Date toDate(LocalDate date) {
        // Each LocalDate becomes midnight of that day in the JVM default time zone, so start and
        // end dates shift if the server zone differs.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static class Period {
        private final PeriodType type;
        private final LocalDate start;
        private final LocalDate end;
        private final String code;
        private final String name;

        Period(PeriodType type, LocalDate start, LocalDate end, String code, String name) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.code = code;
            this.name = name;
        }
    }
}
