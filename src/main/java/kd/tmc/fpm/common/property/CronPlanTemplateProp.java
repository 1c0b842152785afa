package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 周期性收支计划模板的字段标识。
 */
public class CronPlanTemplateProp {

    /** 需要按申报组织过滤的基础资料字段 */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "currency", "settletype", "opusername", "fundpurpose", "feeproject", "project"));
}
