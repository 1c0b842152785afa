/*
 * Maps each plan status to its stored letter and display name, and turns letters back into
 * constants.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划表的计划状态（planstatus），取值同 ReportPlanStatusEnum。
 */
public enum ReportStatus {

    DISABLE("A", "未生效"),
    ENABLE("B", "已生效"),
    BEBACK("D", "已打回");

    private final String val;
    private final String name;

    ReportStatus(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * @param val 状态值
     * @return 状态值对应的计划状态，未找到时返回 null
     */
    public static ReportStatus getByVal(String val) {
        // A linear scan that compares the stored letter with equals, so "D" gives BEBACK while
        // null or an unlisted letter gives null.
        for (ReportStatus status : values()) {
            if (status.val.equals(val)) {
                return status;
            }
        }
        return null;
    }
}
