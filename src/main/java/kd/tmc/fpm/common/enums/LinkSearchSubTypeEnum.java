package kd.tmc.fpm.common.enums;

/**
 * 联查子页面（fpm_linksubreport）的联查类型。
 * <p>
 * {@link #getType()} 的 {@link #getName()} 作为表单参数 LINK_SEARCH_SUB_PARAM 传给联查页面，
 * 由 LinkSearchSubParamFactory 据此取得对应的联查参数。
 */
public enum LinkSearchSubTypeEnum {

    /** 单据默认联查 */
    DEFAULT_BILL_IMPL,
    /** 列表默认展示 */
    LINK_SEARCH_LIST_SHOW_DEFAULT,
    /** 联查计划编制 */
    LINK_SEARCH_REPORT_PLAN,
    /** 联查计划编制（汇总单下查） */
    LINK_SEARCH_REPORT_PLAN_SEARCH,
    /** 联查计划调整单 */
    LINK_SEARCH_REPORT_CHANGE,
    /** 联查汇总记录 */
    LINK_SEARCH_SUM_PLAN_RECORD,
    /** 联查子表 */
    LINK_SEARCH_SUB_REPORT,
    /** 联查子表记录 */
    LINK_SEARCH_SUB_REPORT_RECORD,
    /** 联查收支采集单 */
    LINK_SEARCH_IN_OUT_COLLECT,
    /** 收支采集单上查 */
    LINK_SEARCH_INOUT_UP_SEARCH,
    /** 收支采集单生成记录 */
    LINK_SEARCH_INOUT_RECORD,
    /** 下查报批单 */
    LINK_SEARCH_APPROVAL,
    /** 联查内部抵消记录 */
    LINK_SEARCH_INNER_CANCEL_RECORD;

    /**
     * @return 联查类型本身
     */
    public LinkSearchSubTypeEnum getType() {
        return this;
    }

    /**
     * @return 联查类型的标识（常量名），可用 {@link #valueOf(String)} 还原
     */
    public String getName() {
        return name();
    }
}
