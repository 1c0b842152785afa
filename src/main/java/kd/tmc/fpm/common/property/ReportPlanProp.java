package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 计划编制（fpm_reportplan）界面的字段标识。
 */
public class ReportPlanProp {

    /** 全部行列过滤字段 */
    public static final List<String> FILTER_PROP_LIST = Collections.unmodifiableList(Arrays.asList(
            "filter_col_01", "filter_col_02", "filter_col_03", "filter_row_01", "filter_row_02"));

    /** 列过滤字段，按级次顺序 */
    public static final List<String> FILTER_COL_PROP_LIST = Collections.unmodifiableList(Arrays.asList(
            "filter_col_01", "filter_col_02", "filter_col_03"));

    /** 固定表的列过滤字段，按级次顺序 */
    public static final List<String> FIX_TEMP_COL_PROP_LIST = Collections.unmodifiableList(Arrays.asList(
            "filter_col_01", "filter_col_02", "filter_col_03"));
}
