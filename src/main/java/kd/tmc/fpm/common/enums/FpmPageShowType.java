/*
 * Names the modes a plan report page can be opened in, keyed by the pageType form parameter. Each
 * isXxx helper compares a raw parameter string against one mode's status.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划表页面的展示方式（表单参数 pageType）。
 */
public enum FpmPageShowType {

    /** 查看 */
    VIEW("view"),
    /** 编制 */
    WRITE("write"),
    /** 报表内查看（无编辑权限） */
    IN_REPORT_VIEW("inreportview"),
    /** 联查子页面 */
    LINK_SEARCH_SUB("linksearchsub");

    private final String status;

    FpmPageShowType(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Compares from the constant's side, so a missing (null) parameter gives false rather than an
     * exception.
     */
    public static boolean isView(String status) {
        return VIEW.status.equals(status);
    }

    public static boolean isWrite(String status) {
        return WRITE.status.equals(status);
    }

    public static boolean isInReportView(String status) {
        return IN_REPORT_VIEW.status.equals(status);
    }

    public static boolean isLinkSearchSub(String status) {
        return LINK_SEARCH_SUB.status.equals(status);
    }
}
