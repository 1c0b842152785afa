/*
 * Lists the reference columns of a plan adjustment. Each has a dimension member code, a display
 * text and a flag for whether users may pick it, and getIsChoiceReferIndex filters on that flag.
 */
package kd.tmc.fpm.business.mvc.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划调整单的调整参照。取值为调整数据类型维度成员的编码，名称为报表列头显示的文字。
 */
public enum PlanChangeReferIndex {

    /**
     * The first three constants are not choosable, so they never appear in getIsChoiceReferIndex.
     */
    CURRENTPLANAMT("currentplanamt", "当前计划金额", false),
    ADJUSTAMT("adjustamt", "调整金额", false),
    AFTERADJUSTAMT("afteradjustamt", "调整后金额", false),
    PLANAMT("planamt", "计划金额", true),
    LOCKAMT("lockamt", "锁定金额", true),
    REALAMT("realamt", "实际金额", true),
    AVAILABLEAMT("availableamt", "可用金额", true),
    ADJUSTEDAVAILABLEAMT("adjustedavailableamt", "调整后可用金额", true);

    private final String value;
    private final String name;
    /** 是否可在调整参照中选择 */
    private final boolean choice;

    PlanChangeReferIndex(String value, String name, boolean choice) {
        this.value = value;
        this.name = name;
        this.choice = choice;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 可选的调整参照，按声明顺序
     */
    public static List<PlanChangeReferIndex> getIsChoiceReferIndex() {
        // The list is sized for all eight constants. With the current flags it holds five, in this
        // order: PLANAMT, LOCKAMT, REALAMT, AVAILABLEAMT and ADJUSTEDAVAILABLEAMT.
        List<PlanChangeReferIndex> result = new ArrayList<>(values().length);
        for (PlanChangeReferIndex index : values()) {
            if (index.choice) {
                result.add(index);
            }
        }
        return result;
    }
}
