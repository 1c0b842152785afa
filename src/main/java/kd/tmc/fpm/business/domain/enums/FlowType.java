/*
 * Lists fund flow directions by stored code, each with a negative virtual id, plus a lookup from
 * code and a check for an inflow/outflow pair.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 资金流向。编码即科目成员 flow 的取值，虚拟 id 用于报表中流向虚维度的单元格。
 */
public enum FlowType {

    /** 不限 */
    NONLIMIT("0", -1L),
    /** 流入 */
    INFLOW("1", -2L),
    /** 流出 */
    OUTFLOW("2", -3L),
    /** 余额 */
    BALANCE("3", -4L),
    /** 净流入 */
    NETINFLOW("4", -5L);

    private final String number;
    private final long virtualId;

    FlowType(String number, long virtualId) {
        this.number = number;
        this.virtualId = virtualId;
    }

    public String getNumber() {
        return number;
    }

    public long getVirtualId() {
        return virtualId;
    }

    /**
     * @param number 编码
     * @return 编码对应的流向，未找到时返回 null
     */
    public static FlowType getByNumber(String number) {
        for (FlowType type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        // An unknown or null code gives null.
        return null;
    }

    /**
     * 判断两个流向编码是否相反：一个为流入、另一个为流出。
     */
    public static boolean isOppositeFlowType(String flow, String otherFlow) {
        FlowType type = getByNumber(flow);
        FlowType otherType = getByNumber(otherFlow);
        // Only the pair 1 and 2, in either order, counts. 1 with 1, either with 0, 3 or 4, or an
        // unknown or null code gives false.
        return (type == INFLOW && otherType == OUTFLOW) || (type == OUTFLOW && otherType == INFLOW);
    }
}
