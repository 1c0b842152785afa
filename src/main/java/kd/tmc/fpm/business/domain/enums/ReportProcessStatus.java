/*
 * Maps each bill process status to its stored letter and display name. getStatusByVal resolves a
 * letter, and getNameByVal builds on it, so both return null for unknown or null input.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划表的单据过程状态（billstatus）。
 */
public enum ReportProcessStatus {

    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    /**
     * The name has no instance getter and is reached only through getNameByVal.
     */
    private final String name;

    ReportProcessStatus(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @param value 状态值
     * @return 状态值对应的过程状态，未找到时返回 null
     */
    public static ReportProcessStatus getStatusByVal(String value) {
        for (ReportProcessStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    /**
     * @param value 状态值
     * @return 状态名称，未找到时返回 null
     */
    public static String getNameByVal(String value) {
        // Reuses the letter lookup, so "B" gives the SUBMIT name and an unknown letter gives null.
        ReportProcessStatus status = getStatusByVal(value);
        return status == null ? null : status.name;
    }

    /**
     * An identity check, so a null status gives false instead of failing.
     */
    public static boolean isSave(ReportProcessStatus status) {
        return status == SAVE;
    }
}
