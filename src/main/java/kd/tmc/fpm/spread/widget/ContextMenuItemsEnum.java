/*
 * Pairs each context menu entry's code with its display label. The codes are lowerCamel names, the
 * form AbstractSpreadPlugin.callHandler resolves to a public method when a menu click carries that
 * key.
 */
package kd.tmc.fpm.spread.widget;

/**
 * 电子表格右键菜单项。编码即菜单点击时插件上被调用的方法名。
 */
public enum ContextMenuItemsEnum {
    PASTEALL("pasteAll", "粘贴"),
    CLEARCONTENTS("clearContents", "清除内容"),
    DELETEROWS("deleteRows", "删除行"),
    EDITCOMMENT("editComment", "编辑批注"),
    DELETECOMMENT("deleteComment", "删除批注"),
    APPROVEDAMOUNT("approvedAmount", "核定金额"),
    QUERYSUBREPORTRECORD("querySubReportRecord", "查看下级报表"),
    LINKSEARCHEXECRECORD("linkSearchExecRecord", "联查执行记录"),
    LINKSEARCHINOUTCOLLECT("linkSearchInOutCollect", "联查收支采集"),
    LINKSEARCHSUBREPORTRECORD("linkSearchSubReportRecord", "联查下级报表"),
    LINK_SEARCH_ANALYSE_REPORT("linkSearchAnalyseReport", "联查分析报表");

    /**
     * Code compared by getByNumber.
     */
    private final String number;
    private final String name;

    ContextMenuItemsEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 按编码取菜单项，未知编码返回null。 */
    public static ContextMenuItemsEnum getByNumber(String number) {
        // Scans values in declaration order and returns the first match. A null argument returns
        // null, because equals(null) is false.
        for (ContextMenuItemsEnum item : values()) {
            if (item.number.equals(number)) {
                return item;
            }
        }
        return null;
    }
}
