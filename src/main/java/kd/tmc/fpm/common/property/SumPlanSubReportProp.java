package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 汇总计划子表查询界面的字段标识。
 */
public class SumPlanSubReportProp {

    /** 页面维度成员字段 */
    public static final List<String> customPageMemberFieldList = Collections.unmodifiableList(Arrays.asList(
            "custompagemember1", "custompagemember2"));

    /** 隐藏维度过滤字段 */
    public static final List<String> HIDE_DIM_FILTER_FIELD_LIST = Collections.unmodifiableList(Arrays.asList(
            "filter_01", "filter_02"));

    /** 需要按维度成员过滤 F7 的字段 */
    public static final List<String> DIM_MEMBER_FILTER_FIELD_LIST = Collections.unmodifiableList(Arrays.asList(
            "main_dim_member", "custompagemember1", "custompagemember2", "filter_01", "filter_02", "filter_row_01", "filter_row_02", "filter_col_01", "filter_col_02", "filter_col_03"));
}
