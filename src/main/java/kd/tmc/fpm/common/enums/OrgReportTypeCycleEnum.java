/*
 * Lists reporting cycles from lowest to highest frequency, each stored as a period-type letter;
 * getHighFrequencyCycle relies on this declaration order.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 编报类型的编报周期（orgreportcycle），取值同期间类型。按频率由低到高排列。
 */
public enum OrgReportTypeCycleEnum {

    /**
     * Declaration order matters: getHighFrequencyCycle compares ordinals, so inserting or
     * reordering constants changes its results.
     */
    YEAR("Y"),
    HALFYEAR("H"),
    QUARTER("Q"),
    MONTH("M"),
    /** 旬 */
    TEN("T"),
    WEEK("W"),
    DAY("D");

    private final String value;

    OrgReportTypeCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @param value 取值
     * @return 取值对应的周期，未找到时返回 null
     */
    public static OrgReportTypeCycleEnum getByNumber(String value) {
        for (OrgReportTypeCycleEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * @param cycle 周期，可为 null
     * @return 比给定周期频率更高的周期（不含自身），按频率由低到高；入参为 null 时返回空列表
     */
    public static List<OrgReportTypeCycleEnum> getHighFrequencyCycle(OrgReportTypeCycleEnum cycle) {
        List<OrgReportTypeCycleEnum> result = new ArrayList<>(values().length);
        if (cycle == null) {
            return result;
        }
        for (OrgReportTypeCycleEnum item : values()) {
            // The ordinal must be strictly greater, so the given cycle itself is excluded; for
            // example, MONTH yields TEN, WEEK and DAY, and DAY yields an empty list.
            if (item.ordinal() > cycle.ordinal()) {
                result.add(item);
            }
        }
        return result;
    }
}
